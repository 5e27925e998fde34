package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Base of a network's bidding event (built by DGAdBidFactory by class name, so a subclass keeps a
 * no-argument constructor): loadBid asks the network for a bid and answers the listener.
 */
public abstract class DGAdBidCustomEvent {
    /**
     * Answers one loadBid call: handleBidResponse with the bid, or handleBidResponseFailure with
     * an error text.
     */
    public interface Listener {
        void handleBidResponse(DGAdBid bid);

        void handleBidResponseFailure(String error);
    }

    public abstract void loadBid(Context context, DGAdType adType, Listener listener, Map<String, Object> info);

    public abstract void notifyWin();

    public abstract void notifyLoss();

    /**
     * Stops the event's callbacks.
     */
    public abstract void onInvalidate();
}
