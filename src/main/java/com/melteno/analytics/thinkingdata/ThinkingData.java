/*
 * Lazily creates and caches one AnalyticsThinkingData per TALabel; callers with the same label
 * share it.
 */
package com.melteno.analytics.thinkingdata;

import java.util.EnumMap;
import java.util.Map;

/**
 * The per-label ThinkingData instances, each created on first use.
 */
public class ThinkingData {
    static final Map<TALabel, AnalyticsThinkingData> sInstances = new EnumMap<>(TALabel.class);

    public static AnalyticsThinkingData sharedInstance(TALabel label) {
        // Locking the map keeps the check and the create atomic, so concurrent first calls for a
        // label get one instance.
        synchronized (sInstances) {
            AnalyticsThinkingData instance = sInstances.get(label);
            if (instance == null) {
                instance = new AnalyticsThinkingData(label);
                sInstances.put(label, instance);
            }
            return instance;
        }
    }
}
