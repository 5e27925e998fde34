package com.ixnotia.admediation.type;

/**
 * Ad networks. Each value is its own bit, so platforms can be ORed into a long mask; Unknown is 0.
 */
public enum DGAdPlatform {
    /**
     * Unknown sets no bit, so a test like (mask & value) != 0 never matches it.
     */
    Unknown(0),
    Admob(1L << 0),
    Facebook(1L << 1),
    GoogleAdManager(1L << 2),
    Amazon(1L << 3),
    Chartboost(1L << 4),
    Unity(1L << 5),
    IronSource(1L << 6),
    Vungle(1L << 7),
    Tapjoy(1L << 8),
    Adcolony(1L << 9),
    /**
     * The bit showADByPlatforms tests before trying the MAX ad.
     */
    AppLovin(1L << 10),
    Pangle(1L << 11),
    Mintegral(1L << 12),
    Fyber(1L << 13),
    InMobi(1L << 14),
    Verve(1L << 15),
    Smaato(1L << 16),
    PubMatic(1L << 17),
    Yandex(1L << 18),
    BigoAds(1L << 19),
    /**
     * A long has 64 bits, so new platforms continue from 1L << 21.
     */
    Bidmachine(1L << 20),
    ;

    private final long mValue;

    DGAdPlatform(long value) {
        this.mValue = value;
    }

    public long getValue() {
        return this.mValue;
    }
}
