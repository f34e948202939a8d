package com.optimizely.druid.metric;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

/**
 * Config for interesting metric events.
 *
 */
public class MetricConf {

  // The type of metric to use for the event generated.
  private final MetricType type;

  // The set of event/tcollector tags included in the output event.
  private final Set<String> tags;

  @JsonCreator
  public MetricConf(@JsonProperty(value = "type", required = true) MetricType type,
                    @JsonProperty("tags") Set<String> tags) {
    // Type is required; a conf without it cannot be built.
    this.type = Preconditions.checkNotNull(type);
    // Without tags, only the catalog's global tags apply to this metric.
    this.tags = Objects.firstNonNull(tags, Collections.<String>emptySet());
  }

  @JsonProperty
  public MetricType getType() {
    return type;
  }

  @JsonProperty
  public Set<String> getTags() {
    return tags;
  }
}
