package com.optimizely.druid.metric;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The structure of Druid monitoring metric events emitted by monitors.
 *
 */
public class MetricEvent {
  // e.g. "query/time"
  private final String metric;

  // The time of the event
  private final Date timestamp;

  // The metric event value
  private final Number value;

  // Event specific tags, filled from all other string properties through @JsonAnySetter.
  // Look up single values with the #getTag(String) method.
  private final Map<String, String> tags;

  @JsonCreator
  public MetricEvent(@JsonProperty("metric") String metric,
                     @JsonProperty("timestamp") Date timestamp,
                     @JsonProperty("value") Number value) {
    // Starts from an empty mutable map, which putTag fills with every other JSON property.
    this(metric, timestamp, value, new HashMap<>());
  }

  public MetricEvent(String metric, Date timestamp, Number value, Map<String, String> tags) {
    // An event lacking metric, timestamp or value fails to construct and is not aggregated.
    this.metric = Preconditions.checkNotNull(metric);
    this.timestamp = Preconditions.checkNotNull(timestamp);
    this.value = Preconditions.checkNotNull(value);
    this.tags = Preconditions.checkNotNull(tags);
  }

  @JsonProperty
  public String getMetric() {
    return metric;
  }

  @JsonProperty
  public Date getTimestamp() {
    return timestamp;
  }

  @JsonProperty
  public Number getValue() {
    return value;
  }

  /**
   * When serialized, tags are written back as top-level properties beside metric, timestamp and
   * value.
   */
  @JsonAnyGetter
  public Map<String, String> getTags() {
    return tags;
  }

  @JsonAnySetter
  private void putTag(String tag, Object value) {
    // Non-string properties such as numbers or arrays are dropped, so they can never satisfy a
    // required tag.
    if (value instanceof String) {
      tags.put(tag, (String) value);
    }
  }

  public String getTag(String tag) {
    return tags.get(tag);
  }
}
