package com.optimizely.druid.metric;

import com.codahale.metrics.DefaultSettableGauge;

/**
 * A gauge reporting the last value given to setValue(T).
 *
 */
public class SettableGauge<T> extends DefaultSettableGauge<T> {
}
