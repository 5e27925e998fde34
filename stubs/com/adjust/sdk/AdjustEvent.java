/*
 * Stand-in for the Adjust SDK's event: an event to track, named by its Adjust event token.
 */
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
