package com.ixnotia.admediation.type;

/**
 * Min: one shared request manager (low-end devices). Max: a request manager per placement.
 */
public enum DGAdCacheStrategy {
    Min,
    Max,
}
