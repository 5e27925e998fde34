package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;

/**
 * Global switches of the ad mediation, and the exception reporting that goes to the handler the
 * host registers (logged when there is none).
 */
public class DGAdSetting {
    /**
     * Decrypts the encrypted config assets; the host supplies it.
     */
    public interface Crypto {
        String decrypt(String data);
    }

    /**
     * Crash reporting the host supplies.
     */
    public interface ExceptionHandler {
        void recordException(Throwable e);

        void setCustomKey(String key, String value);
    }

    /**
     * Volatile, so a value set on one thread is seen on the others without locking.
     */
    private static volatile boolean sDebug = false;
    private static volatile Crypto sCrypto;
    private static volatile ExceptionHandler sExceptionHandler;

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /** Test ads are requested only when this is on. */
    public static boolean isTestAdModel() {
        // Always false, so test ads are never requested.
        return false;
    }

    public static boolean getSSLEnabled() {
        return false;
    }

    /** A UMP ConsentDebugSettings.DebugGeography value; 0 is disabled. */
    public static int getDebugGeography() {
        // Always 0, so the debug geography stays disabled.
        return 0;
    }

    public static Crypto getCrypto() {
        return sCrypto;
    }

    public static void setCrypto(Crypto crypto) {
        sCrypto = crypto;
    }

    public static ExceptionHandler getExceptionHandler() {
        return sExceptionHandler;
    }

    public static void setExceptionHandler(ExceptionHandler handler) {
        sExceptionHandler = handler;
    }

    public static void recordException(String message) {
        // Wrapped so the handler always gets a Throwable, with the stack of this call.
        recordException(new Exception(message));
    }

    public static void recordException(Throwable e) {
        // Logged even when a handler is registered.
        DGAdLog.e("recordException: %s", String.valueOf(e));
        // Read once into a local, so a concurrent set to null between the check and the call
        // cannot fail.
        ExceptionHandler handler = sExceptionHandler;
        if (handler != null) {
            handler.recordException(e);
        }
    }

    public static void setExceptionCustomKey(String key, String value) {
        ExceptionHandler handler = sExceptionHandler;
        if (handler != null) {
            handler.setCustomKey(key, value);
        } else {
            // Without a handler the key is only logged, at debug level.
            DGAdLog.d("exception key %s=%s", key, value);
        }
    }
}
