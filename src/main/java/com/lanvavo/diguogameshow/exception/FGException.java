/*
 * A static hub that forwards exception messages and custom key/value pairs to the handlers held in
 * one shared Event. Handlers join through registerHandler and leave through unregisterHandler.
 * onException and setExceptionCustomKey pass their arguments to the listeners through
 * notifyListeners.
 */
package com.lanvavo.diguogameshow.exception;

import com.melteno.common.Event;

public class FGException {

    private static final Event<FGExceptionHandler> handlers = new Event<FGExceptionHandler>();

    public static void registerHandler(FGExceptionHandler handler) {
        handlers.addListener(handler);
    }

    public static void unregisterHandler(FGExceptionHandler handler) {
        handlers.removeListener(handler);
    }

    public static void onException(final String message) {
        handlers.notifyListeners(handler -> {
            handler.onException(message);
        });
    }

    public static void setExceptionCustomKey(final String key, final String value) {
        handlers.notifyListeners(handler -> {
            handler.setExceptionCustomKey(key, value);
        });
    }

}
