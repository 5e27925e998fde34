package com.ixnotia.admediation.bidding;

/**
 * The outcome of an auction handed to DGAdAdapter.notifyWin / notifyLoss. No caller reads anything
 * from it yet.
 */
public class DGAdBidResult {
}
