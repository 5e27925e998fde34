package com.ixnotia.admediation;

/**
 * Receives ad events; returns true when one of its placements handled the event.
 */
public interface DGAdEventListener {
    boolean onAdDidLoadEvent(DGAdEvent event);
}
