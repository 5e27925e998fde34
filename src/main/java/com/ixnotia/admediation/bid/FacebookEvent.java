package com.ixnotia.admediation.bid;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.BidderTokenProvider;
import com.facebook.biddingkit.facebook.bidder.FacebookAdBidFormat;
import com.facebook.biddingkit.facebook.bidder.FacebookBid;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Facebook's bidding event (built by DGAdBidFactory by this class name): asks the Audience Network
 * auction for a bid on the placement's "platform_placement_id" (app "platform_app_id") and answers
 * with its price as an eCPM in the bid's currency. The win or loss is told back to the auction.
 */
public class FacebookEvent extends DGAdBidCustomEvent {
    private Listener mListener;
    private FacebookBid mBid;

    @Override
    public void loadBid(Context context, DGAdType adType, Listener listener, Map<String, Object> info) {
        // The listener is kept for the asynchronous callbacks. onInvalidate clears it to drop late
        // answers.
        mListener = listener;
        // This is cleared so a win or loss is never reported for an earlier bid.
        mBid = null;
        String placementId = (String) info.get(DGAdConfig.PLATFORM_PLACEMENT_ID);
        String appId = (String) info.get(DGAdConfig.PLATFORM_APP_ID);
        FacebookAdBidFormat format = toFormat(adType);
        // Missing ids or an unsupported ad type fail at once with a configuration error, and no
        // bid is requested.
        if (TextUtils.isEmpty(placementId) || TextUtils.isEmpty(appId) || format == null) {
            DGAdLog.e("FacebookEvent loadBid: bad config %s %s", adType, info);
            listener.handleBidResponseFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR.toString());
            return;
        }
        String token = BidderTokenProvider.getBidderToken(context);
        new FacebookBidder.Builder(appId, placementId, format, token).build().requestBid(new FacebookBidder.Callback() {
            @Override
            public void onBid(FacebookBid bid) {
                if (mListener != null) {
                    // For example, a price of 250 becomes an eCPM of 2.5.
                    mBid = bid;
                    // The auction prices in cents per thousand impressions; the floors are eCPMs.
                    mListener.handleBidResponse(new DGAdBid(bid.getPrice() / 100.0, bid.getCurrency(), bid.getPayload()));
                }
            }

            @Override
            public void onNoBid(String reason) {
                DGAdLog.d("FacebookEvent no bid: %s", reason);
                if (mListener != null) {
                    mListener.handleBidResponseFailure(DGAdErrorCode.NO_FILL.toString());
                }
            }
        });
    }

    private static FacebookAdBidFormat toFormat(DGAdType adType) {
        if (adType.isBanner()) {
            // Every banner type bids in the 50-high banner format.
            return FacebookAdBidFormat.BANNER_HEIGHT_50;
        } else if (DGAdType.Interstitial == adType) {
            return FacebookAdBidFormat.INTERSTITIAL;
        } else if (DGAdType.RewardedVideo == adType) {
            return FacebookAdBidFormat.REWARDED_VIDEO;
        } else if (DGAdType.Native == adType) {
            return FacebookAdBidFormat.NATIVE;
        }
        // This returns null for any other type, which loadBid reports as a configuration error.
        return null;
    }

    @Override
    public void notifyWin() {
        // This does nothing until a bid has arrived.
        if (mBid != null) {
            mBid.notifyWin();
        }
    }

    @Override
    public void notifyLoss() {
        if (mBid != null) {
            mBid.notifyLoss();
        }
    }

    /**
     * A bid answered after this is dropped.
     */
    @Override
    public void onInvalidate() {
        mListener = null;
    }
}
