package com.dralerix.melteno.template;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The test switches the code asks for: "" (test mode, verbose logs), "DEBUG" (debug toasts), "abtest"
 * (a placeholder adgroup). All are off in the shipped app; only a test turns one on.
 */
public class DDJni {
    /**
     * A copy-on-write set, so a test may switch keys while other threads read them.
     */
    private static final Set<String> sSwitches = new CopyOnWriteArraySet<>();

    public static boolean isTestOn(String key) {
        // A null key is always off; the set is never asked about it.
        return key != null && sSwitches.contains(key);
    }

    /** For tests: turns the switch key on or off. */
    public static void setTestOn(String key, boolean on) {
        if (on) {
            sSwitches.add(key);
        } else {
            sSwitches.remove(key);
        }
    }
}
