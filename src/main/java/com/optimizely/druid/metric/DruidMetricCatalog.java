/*
 * Holds the catalog read from YAML: global tag names and a map from role to metric name to
 * MetricConf. Missing sections become empty collections, so lookups never meet a null map.
 * getRoleMetricConf resolves a metric under the given role first and falls back to the "base"
 * role.
 */
package com.optimizely.druid.metric;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * All monitoring metrics we are interested in collected together with global tags.
 *
 */
public class DruidMetricCatalog {
  public static final String BASE_ROLE = "base";

  private final Set<String> tags;
  private final Map<String, Map<String, MetricConf>> metrics;

  @JsonCreator
  public DruidMetricCatalog(@JsonProperty("tags") Set<String> tags,
                            @JsonProperty("metrics") Map<String, Map<String, MetricConf>> metrics) {
    this.tags = Objects.firstNonNull(tags, Collections.<String>emptySet());
    this.metrics = Objects.firstNonNull(metrics, Collections.<String, Map<String, MetricConf>>emptyMap());
  }

  @JsonProperty
  public Set<String> getTags() {
    return tags;
  }

  @JsonProperty
  public Map<String, Map<String, MetricConf>> getMetrics() {
    return metrics;
  }

  public MetricConf getRoleMetricConf(String role, String metric) {
    MetricConf conf = null;
    // A null role or "base" skips this lookup, since base is searched next anyway.
    if (role != null && !role.equals(BASE_ROLE)) {
      // First the role
      conf = getMetrics()
          .getOrDefault(role, Collections.emptyMap())
          .get(metric);
    }

    // Example: role "overlord" asking for a metric defined only under base gets base's conf; a
    // metric in neither returns null, which the aggregator treats as unknown.
    if (conf == null) {
      // Then whatever is in base
      conf = getMetrics()
          .getOrDefault(BASE_ROLE, Collections.emptyMap())
          .get(metric);
    }

    return conf;
  }
}
