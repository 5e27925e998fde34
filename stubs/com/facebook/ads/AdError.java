/*
 * Stand-in for Meta Audience Network's AdError: an error code (1000 network, 1001 no fill, 1002 load
 * too frequently, 2000 server, 2001 internal) and message.
 */
package com.facebook.ads;

public class AdError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
