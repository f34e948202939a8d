/*
 * Turns one parsed metric event into an update of a shared Dropwizard metric registry, under a
 * name that carries both the metric and its tags. aggregate looks up the role's configuration in
 * the catalog, builds a sorted tag map from the catalog's global tags joined with the metric's
 * own, formats the name, then applies the value according to the configured type. It returns that
 * name, or null when the metric is unknown or the event lacks a required tag, so a caller can tell
 * an updated metric from a skipped one. TcollectorConsoleReporter later splits the
 * "druid.<metric>?k=v&k=v" name back into metric and tags.
 */
package com.optimizely.druid.metric;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General aggregation logic of events to tcollector compatible metrics.
 *
 */
public class DruidMetricAggregator {
  private static final Logger LOG = LoggerFactory.getLogger(DruidMetricAggregator.class);

  // Characters outside this set are replaced in tag values.
  private static final Pattern INVALID_CHARS = Pattern.compile("[^a-zA-Z0-9\\-_/.]");
  private static final Joiner.MapJoiner TAGS_JOINER = Joiner.on("&").withKeyValueSeparator("=");

  private final MetricRegistry metrics;
  private final String role;
  private final DruidMetricCatalog catalog;

  /**
   * Names of unknown metrics already logged; add returns false for a repeat, so each name is
   * logged once.
   */
  private final Set<String> ignoredMetrics;

  public DruidMetricAggregator(MetricRegistry metrics, String role, DruidMetricCatalog catalog) {
    this.metrics = Preconditions.checkNotNull(metrics);
    // A null role is accepted; the catalog then resolves metrics from the base role alone.
    this.role = role;
    this.catalog = Preconditions.checkNotNull(catalog);

    ignoredMetrics = new HashSet<>();
  }

  public MetricRegistry getMetrics() { return metrics; }

  public String getRole() { return role; }

  public DruidMetricCatalog getCatalog() {
    return catalog;
  }

  public String aggregate(MetricEvent event) {
    final String metric = event.getMetric();
    final MetricConf conf = catalog.getRoleMetricConf(role, metric);
    if (conf == null) {
      if (ignoredMetrics.add(metric)) {
        LOG.info("Ignored unknown metric {}", metric);
      }
      return null;
    }

    // Look for tags included by either the global catalog or the metric conf.
    final ImmutableSortedMap.Builder<String, String> tagsBuilder = ImmutableSortedMap.naturalOrder();
    // The union holds one copy of any entry present in both sets, but two different entries with
    // the same output name, such as "a|x" and "x", give duplicate keys and make build() throw.
    for (String tag: Sets.union(catalog.getTags(), conf.getTags())) {
      // Tag renaming is indicated by the form <event tag name>|<tcollector tag name>.
      String fromTag = tag;
      String toTag = tag;
      // The split is at the first '|': "taskType|type" reads event tag taskType and writes it as
      // tag type.
      int index = tag.indexOf('|');
      if (index != -1) {
        fromTag = tag.substring(0, index);
        toTag = tag.substring(index + 1);
      }

      String value = event.getTag(fromTag);
      // A missing required tag drops the whole event instead of emitting a name with fewer tags.
      if (value == null) {
        LOG.warn("Ignored metric {} missing tag {}", metric, fromTag);
        return null;
      }

      // Only values are sanitized; output tag names are used as written.
      tagsBuilder.put(toTag, sanitizeTag(value));
    }
    // Example: metric "query/time" with server "host:8080" and tier "hot" gives
    // "druid.query.time?server=host_8080&tier=hot"; sorted keys keep the name independent of set
    // order, so the same tag values always reach the same registry entry.
    String metricName = formatMetricName(metric, tagsBuilder.build());

    MetricType type = conf.getType();
    switch (type) {
      case COUNTER: {
        long count = event.getValue().longValue();
        // longValue truncates fractions, and zero or negative counts are skipped, so counters only
        // grow.
        if (count > 0) {
          metrics.counter(metricName).inc(count);
        }
        break;
      }
      case GAUGE:
        // The gauge keeps only the value from the latest event.
        SettableGauge<Number> gauge = getOrCreateGauge(metricName);
        gauge.setValue(event.getValue());
        break;
      case TIMER:
        // The value is read as milliseconds with any fraction dropped, e.g. 12.7 becomes 12.
        metrics.timer(metricName).update(event.getValue().longValue(), TimeUnit.MILLISECONDS);
        break;
      case HISTOGRAM:
        metrics.histogram(metricName).update(event.getValue().longValue());
        break;
      case METER: {
        long count = event.getValue().longValue();
        if (count > 0) {
          metrics.meter(metricName).mark(count);
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported metric type " + type);
    }

    return metricName;
  }

  private SettableGauge<Number> getOrCreateGauge(String metricName) {
    @SuppressWarnings("unchecked")
    SettableGauge<Number> gauge = (SettableGauge<Number>) metrics.getGauges().get(metricName);
    if (gauge == null) {
      gauge = new SettableGauge<>();
      metrics.register(metricName, gauge);
    }
    return gauge;
  }

  private static String sanitizeMetric(String s) {
    // e.g. "segment/added/bytes" becomes "segment.added.bytes".
    return s.replace('/', '.');
  }

  private static String sanitizeTag(String s) {
    // e.g. "host:8080" becomes "host_8080".
    return INVALID_CHARS.matcher(s).replaceAll("_");
  }

  private static String formatMetricName(String metric, SortedMap<String, String> tags) {
    StringBuilder sb = new StringBuilder("druid.").append(sanitizeMetric(metric));
    if (!tags.isEmpty()) {
      TAGS_JOINER.appendTo(sb.append("?"), tags);
    }
    return sb.toString();
  }
}
