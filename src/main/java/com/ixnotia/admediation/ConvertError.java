package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdErrorCode;

/**
 * Maps the error codes the networks' SDKs report to DGAdErrorCode.
 */
public class ConvertError {

    /**
     * Google Mobile Ads LoadAdError codes: 0 internal error, 1 invalid request, 2 network error,
     * 3 no fill, 8 app id missing, 9 mediation no fill.
     */
    public static DGAdErrorCode fromAdmob(int code) {
        // Codes not listed, 0 among them, fall to INTERNAL_ERROR.
        switch (code) {
            // Both come from the request or app setup, not from the network or the fill.
            case 1:
            case 8:
                return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
            case 2:
                return DGAdErrorCode.NO_CONNECTION;
            case 3:
            case 9:
                return DGAdErrorCode.NO_FILL;
            default:
                return DGAdErrorCode.INTERNAL_ERROR;
        }
    }

    /**
     * Audience Network AdError codes: 1000 network error, 1001 no fill, 1002 load too frequently,
     * 2000 server error, 2001 internal error.
     */
    public static DGAdErrorCode fromFacebook(int code) {
        // Codes not listed, 2001 among them, fall to INTERNAL_ERROR.
        switch (code) {
            case 1000:
                return DGAdErrorCode.NO_CONNECTION;
            case 1001:
                return DGAdErrorCode.NO_FILL;
            case 1002:
                return DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR;
            case 2000:
                return DGAdErrorCode.SERVER_ERROR;
            default:
                return DGAdErrorCode.INTERNAL_ERROR;
        }
    }
}
