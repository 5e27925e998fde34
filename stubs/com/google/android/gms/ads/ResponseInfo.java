/*
 * Stand-in for Google Mobile Ads' ResponseInfo: the id of the response that filled an ad.
 */
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String mResponseId;

    public ResponseInfo(String responseId) {
        mResponseId = responseId;
    }

    public String getResponseId() {
        return mResponseId;
    }
}
