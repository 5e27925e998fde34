package com.ixnotia.admediation.bidding;

/**
 * A network's answer to a bid request: its price (eCPM), the currency, and the payload the ad is
 * then loaded with (the adapters read it as "bid_payload").
 */
public class DGAdBid {
    /**
     * The object is immutable. DGAdBidCacheGroup compares the price with the price of the best
     * cached ad.
     */
    private final double mPrice;
    private final String mCurrency;
    private final String mPayload;

    public DGAdBid(double price, String currency, String payload) {
        mPrice = price;
        mCurrency = currency;
        mPayload = payload;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPayload() {
        return mPayload;
    }
}
