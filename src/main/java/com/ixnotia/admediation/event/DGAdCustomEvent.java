package com.ixnotia.admediation.event;

import com.ixnotia.admediation.bidding.DGAdBid;
import com.ixnotia.admediation.bidding.DGAdBidResult;

import java.util.Map;

/**
 * Base of every network custom event: the id of the network unit it loads, and its teardown.
 * Events that take part in bidding override the bid members; the others keep these defaults.
 */
public abstract class DGAdCustomEvent {

    /**
     * The unit id of the network unit that extras name.
     */
    public abstract String sdkPlacementId(Map<String, Object> extras);

    public abstract void onInvalidate();

    /**
     * The defaults: never expired, no bid (null), and win and loss notices do nothing.
     */
    public boolean isExpired() {
        return false;
    }

    public DGAdBid getBid() {
        return null;
    }

    public void notifyWin(DGAdBidResult result) {
    }

    public void notifyLoss(DGAdBidResult result) {
    }
}
