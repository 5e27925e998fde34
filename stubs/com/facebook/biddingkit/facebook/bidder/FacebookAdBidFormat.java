/*
 * Stand-in for Meta Bidding Kit's FacebookAdBidFormat: the ad format a bid is asked for.
 */
package com.facebook.biddingkit.facebook.bidder;

public enum FacebookAdBidFormat {
    BANNER_HEIGHT_50,
    INTERSTITIAL,
    REWARDED_VIDEO,
    NATIVE,
}
