package com.ixnotia.admediation.type;

/**
 * Horizontal anchor of a banner.
 */
public enum DGAdAnchor {
    /**
     * The vertical side is set apart, by the top flag of setPosition.
     */
    Left,
    Center,
    Right,
}
