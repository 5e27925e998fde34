/*
 * Stand-in for Amazon Publisher Services' DTBAdResponse: the bid answered for a slot.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize mSize;

    DTBAdResponse(DTBAdSize size) {
        mSize = size;
    }

    public DTBAdSize getSize() {
        return mSize;
    }
}
