/*
 * A callback that receives the messages and key/value pairs FGException broadcasts.
 */
package com.lanvavo.diguogameshow.exception;

public interface FGExceptionHandler {

    void onException(String message);

    void setExceptionCustomKey(final String key, final String value);
    
}
