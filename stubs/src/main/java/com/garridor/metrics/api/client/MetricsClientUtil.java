package com.garridor.metrics.api.client;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's metrics client: records into Micrometer's global registry.
 */
public class MetricsClientUtil {

    public static void counterIncrement(String name, String description, Map<String, String> tags) {
        Counter.builder(name).description(description).tags(toTags(tags)).register(Metrics.globalRegistry).increment();
    }

    public static void timer(String name, String description, Map<String, String> tags, long millis) {
        Timer.builder(name).description(description).tags(toTags(tags)).register(Metrics.globalRegistry)
            .record(millis, TimeUnit.MILLISECONDS);
    }

    private static Tags toTags(Map<String, String> tags) {
        Tags result = Tags.empty();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            result = result.and(tag.getKey(), tag.getValue());
        }
        return result;
    }
}
