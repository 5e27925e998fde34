package com.melteno.common;

import java.util.concurrent.CopyOnWriteArrayList;

/** A list of listeners, in the order added, without duplicates; safe to change while notifying. */
public class Event<T> {
    public interface Callback<T> {
        void call(T listener);
    }

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(T listener) {
        // Adding a listener already present does nothing, so each listener is notified once.
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(T listener) {
        mListeners.remove(listener);
    }

    public void notifyListeners(Callback<T> callback) {
        // Iterates a snapshot: listeners added or removed meanwhile take effect on the next
        // notification.
        for (T listener : mListeners) {
            callback.call(listener);
        }
    }
}
