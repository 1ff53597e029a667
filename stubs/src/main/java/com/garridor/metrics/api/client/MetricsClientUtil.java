/*
 * Increments a counter or records milliseconds on a timer in Micrometer's global registry.
 */
package com.garridor.metrics.api.client;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's metrics client: records into Micrometer's global registry.
 */
public class MetricsClientUtil {

    public static void counterIncrement(String name, String description, Map<String, String> tags) {
        Counter.Builder builder = Counter.builder(name).description(description);
        tags.forEach(builder::tag);
        builder.register(Metrics.globalRegistry).increment();
    }

    public static void timer(String name, String description, Map<String, String> tags, long millis) {
        Timer.Builder builder = Timer.builder(name).description(description);
        tags.forEach(builder::tag);
        builder.register(Metrics.globalRegistry).record(millis, TimeUnit.MILLISECONDS);
    }
}
