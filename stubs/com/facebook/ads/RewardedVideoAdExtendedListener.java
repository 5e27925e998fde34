/*
 * Stand-in for Meta Audience Network's RewardedVideoAdExtendedListener.
 */
package com.facebook.ads;

public interface RewardedVideoAdExtendedListener extends RewardedVideoAdListener {
    void onRewardedVideoActivityDestroyed();
}
