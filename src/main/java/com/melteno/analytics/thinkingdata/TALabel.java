package com.melteno.analytics.thinkingdata;

/**
 * Names a ThinkingData instance. The game passes labels as strings; an unknown or missing label
 * means the default instance.
 */
public enum TALabel {
    DEFAULT;

    public static TALabel fromString(String label) {
        for (TALabel value : values()) {
            // Matching ignores case; a null or unknown label gives DEFAULT, never null.
            if (value.name().equalsIgnoreCase(label)) {
                return value;
            }
        }
        return DEFAULT;
    }
}
