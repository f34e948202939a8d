package com.optimizely.druid.metric;

/**
 * Kind of metric an event is aggregated into.
 *
 */
public enum MetricType {
  /**
   * Each constant needs a matching case in DruidMetricAggregator.aggregate, which throws on any
   * other.
   */
  GAUGE,
  COUNTER,
  HISTOGRAM,
  METER,
  TIMER
}
