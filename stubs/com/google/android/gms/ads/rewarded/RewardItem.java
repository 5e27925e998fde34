/*
 * Stand-in for Google Mobile Ads' RewardItem: the reward the ad unit grants.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
