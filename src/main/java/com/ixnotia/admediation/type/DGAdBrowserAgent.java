package com.ixnotia.admediation.type;

/**
 * Where ad click-throughs open.
 */
public enum DGAdBrowserAgent {
    /**
     * The only value, so any setting of this type is IN_APP.
     */
    IN_APP,
}
