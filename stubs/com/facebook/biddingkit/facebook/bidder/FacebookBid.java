/*
 * Stand-in for Meta Bidding Kit's bid: the price (in cents of the currency, per thousand impressions),
 * the payload the ad is then loaded with, and the win or loss notice the auction is told of (recorded
 * in FacebookBidder.log).
 */
package com.facebook.biddingkit.facebook.bidder;

public class FacebookBid {
    private final String mPlacementId;
    private final double mPrice;
    private final String mPayload;

    FacebookBid(String placementId, double price, String payload) {
        mPlacementId = placementId;
        mPrice = price;
        mPayload = payload;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return "USD";
    }

    public String getPayload() {
        return mPayload;
    }

    public void notifyWin() {
        FacebookBidder.log.add("win " + mPlacementId);
    }

    public void notifyLoss() {
        FacebookBidder.log.add("loss " + mPlacementId);
    }
}
