package com.ixnotia.admediation.type;

/**
 * Price grade of a cache group. Values are int bit flags (ORed into grade masks); groups sort by
 * ascending value, so High comes first.
 */
public enum DGAdCacheGroupGrade {
    /**
     * Default is 0 and sets no bit; ORing it into a mask changes nothing.
     */
    Default(0),
    High(1 << 0),
    Middle(1 << 1),
    Low(1 << 2),
    ;

    private final int mValue;

    DGAdCacheGroupGrade(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
