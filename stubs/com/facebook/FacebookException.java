/*
 * Stand-in for the Facebook SDK core: the exception its calls report.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
