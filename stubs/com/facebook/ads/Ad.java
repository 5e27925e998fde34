/*
 * Stand-in for Meta Audience Network's Ad: what every ad object has.
 */
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
