/*
 * Stand-in for the Facebook SDK core: the error of a Graph request (its callers only test it for null).
 */
package com.facebook;

public class FacebookRequestError {
}
