/*
 * Prints a metric registry's contents on each scheduled run as tcollector lines of the form "name
 * timestamp value tag...". report receives the metrics grouped by type, splits each registry name
 * at its last '?' into a base name and "k=v" tags, and prints one or more lines per metric with
 * suffixes such as count, percentiles and rates. Every line from one run shares a timestamp in
 * whole seconds. Scheduling and the grouped maps come from ScheduledReporter.
 */
package com.optimizely.druid.metric;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;

import java.io.PrintStream;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A reporter which periodically prints metric values in the tcollector line format.
 *
 */
public class TcollectorConsoleReporter extends ScheduledReporter {
  /**
   * Shared empty array for names without '?', so such metrics print no tags.
   */
  private static final String[] NO_TAGS = new String[0];

  private final PrintStream out;

  public TcollectorConsoleReporter(MetricRegistry registry, PrintStream out,
                                   ScheduledExecutorService executor) {
    // Rates are reported per second and timer durations in milliseconds, through convertRate and
    // convertDuration.
    super(registry, "tcollector-console-reporter", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS, executor);
    this.out = Preconditions.checkNotNull(out);
  }

  @Override
  public void report(
      SortedMap<String, Gauge> gauges,
      SortedMap<String, Counter> counters,
      SortedMap<String, Histogram> histograms,
      SortedMap<String, Meter> meters,
      SortedMap<String, Timer> timers) {

    // Epoch seconds cast to int, taken once so every line of a run carries the same time.
    final int now = (int) (System.currentTimeMillis() / 1000);
    for (Map.Entry<String, Gauge> kv : gauges.entrySet()) {
      @SuppressWarnings("unchecked")
      final Gauge<Number> gauge = kv.getValue();
      final MetricKey metricKey = parseMetricKey(kv.getKey());
      reportGaugeMetric(metricKey, now, gauge);
    }
    for (Map.Entry<String, Counter> kv : counters.entrySet()) {
      final MetricKey metricKey = parseMetricKey(kv.getKey());
      reportCountingMetric(metricKey, now, kv.getValue());
    }
    for (Map.Entry<String, Histogram> kv : histograms.entrySet()) {
      final MetricKey metricKey = parseMetricKey(kv.getKey());
      // Histograms print a count line plus the sampling statistics; counters print only the count.
      reportCountingMetric(metricKey, now, kv.getValue());
      reportSamplingMetric(metricKey, now, kv.getValue());
    }
    for (Map.Entry<String, Meter> kv : meters.entrySet()) {
      final MetricKey metricKey = parseMetricKey(kv.getKey());
      reportMeteredMetric(metricKey, now, kv.getValue());
    }
    for (Map.Entry<String, Timer> kv : timers.entrySet()) {
      final MetricKey metricKey = parseMetricKey(kv.getKey());
      // Timers print count and rates like meters, then the duration statistics.
      reportMeteredMetric(metricKey, now, kv.getValue());
      reportSamplingMetric(metricKey, now, kv.getValue());
    }
  }

  /**
   * Example: metric "druid.query.time.mean", now 1234, value 2.5 and tags ["server=h1","tier=hot"]
   * print "druid.query.time.mean 1234 2.5 server=h1 tier=hot"; the value appears as its toString
   * form.
   */
  private void reportMetric(String metric, int now, Number value, String[] tags) {
    final StringBuilder sb = new StringBuilder(metric)
        .append(' ')
        .append(now)
        .append(' ')
        .append(value);

    for (String tag : tags) {
      sb.append(' ').append(tag);
    }

    out.println(sb.toString());
  }

  private void reportGaugeMetric(MetricKey key, int now, Gauge<Number> value) {
    reportMetric(key.metric, now, value.getValue(), key.tags);
  }

  private void reportCountingMetric(MetricKey key, int now, Counting value) {
    // MetricRegistry.name joins with '.', giving e.g. "druid.query.time.count".
    reportMetric(MetricRegistry.name(key.metric, "count"), now, value.getCount(), key.tags);
  }

  private void reportSamplingMetric(MetricKey key, int now, Sampling value) {
    final Snapshot snapshot = value.getSnapshot();
    // Timer samples are durations, reported in milliseconds; histogram samples as they were recorded.
    final double factor = value instanceof Timer ? convertDuration(1) : 1;
    reportMetric(MetricRegistry.name(key.metric, "max"), now, snapshot.getMax() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "mean"), now, snapshot.getMean() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "min"), now, snapshot.getMin() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "p50"), now, snapshot.getMedian() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "p75"), now, snapshot.get75thPercentile() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "p95"), now, snapshot.get95thPercentile() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "p98"), now, snapshot.get98thPercentile() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "p99"), now, snapshot.get99thPercentile() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "p999"), now, snapshot.get999thPercentile() * factor, key.tags);
    reportMetric(MetricRegistry.name(key.metric, "stddev"), now, snapshot.getStdDev() * factor, key.tags);
  }

  private void reportMeteredMetric(MetricKey key, int now, Metered value) {
    // The count line comes first, so meters and timers share the counters' count layout.
    reportCountingMetric(key, now, value);
    // convertRate scales per-second rates to the SECONDS rate unit given to the superclass, so the
    // values print as events per second.
    reportMetric(MetricRegistry.name(key.metric, "m1_rate"), now, convertRate(value.getOneMinuteRate()), key.tags);
    reportMetric(MetricRegistry.name(key.metric, "m5_rate"), now, convertRate(value.getFiveMinuteRate()), key.tags);
    reportMetric(MetricRegistry.name(key.metric, "m15_rate"), now, convertRate(value.getFifteenMinuteRate()), key.tags);
    reportMetric(MetricRegistry.name(key.metric, "mean_rate"), now, convertRate(value.getMeanRate()), key.tags);
  }

  private static MetricKey parseMetricKey(String name) {
    // Example: "druid.query.time?server=h1&tier=hot" becomes metric "druid.query.time" with tags
    // ["server=h1","tier=hot"].
    int pos = name.lastIndexOf('?');
    return pos < 0 ? new MetricKey(name, NO_TAGS) :
        new MetricKey(name.substring(0, pos), name.substring(pos + 1).split("&"));
  }

  /**
   * Holds the split name; tags are printed exactly as stored, separated by spaces.
   */
  private static class MetricKey {
    String metric;
    String[] tags;

    public MetricKey(String metric, String[] tags) {
      this.metric = metric;
      this.tags = tags;
    }
  }
}
