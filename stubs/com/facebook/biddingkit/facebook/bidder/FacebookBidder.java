/*
 * Stand-in for Meta Bidding Kit's FacebookBidder: asks the Audience Network auction for a bid on one
 * placement. The stand-in has no auction: it answers on the main thread with the price a test (or the
 * host script) offered for the placement with bidFor, and with no bid otherwise. It records each
 * request and each win or loss notice.
 */
package com.facebook.biddingkit.facebook.bidder;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FacebookBidder {
    public interface Callback {
        void onBid(FacebookBid bid);

        void onNoBid(String reason);
    }

    public static class Builder {
        private final String mAppId;
        private final String mPlacementId;
        private final FacebookAdBidFormat mFormat;
        private final String mBidToken;

        public Builder(String appId, String placementId, FacebookAdBidFormat format, String bidToken) {
            mAppId = appId;
            mPlacementId = placementId;
            mFormat = format;
            mBidToken = bidToken;
        }

        public FacebookBidder build() {
            return new FacebookBidder(this);
        }
    }

    /** What the auction was asked and told, oldest first: "bid <placement> <FORMAT>", "win <placement>", ... */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Double> sPrices = new HashMap<>();

    private final Builder mRequest;

    private FacebookBidder(Builder request) {
        mRequest = request;
    }

    public void requestBid(final Callback callback) {
        log.add("bid " + mRequest.mPlacementId + " " + mRequest.mFormat);
        final Double price;
        synchronized (FacebookBidder.class) {
            price = (mRequest.mAppId == null || mRequest.mBidToken == null) ? null : sPrices.get(mRequest.mPlacementId);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (price == null) {
                callback.onNoBid("No bid");
            } else {
                callback.onBid(new FacebookBid(mRequest.mPlacementId, price, mRequest.mPlacementId + ":" + UUID.randomUUID()));
            }
        });
    }

    // ----- the stand-in's controls, for tests and the host script -----

    /** The auction bids this price (cents per thousand impressions) for the placement until reset(). */
    public static synchronized void bidFor(String placementId, double priceCents) {
        sPrices.put(placementId, priceCents);
    }

    public static synchronized void reset() {
        log.clear();
        sPrices.clear();
    }
}
