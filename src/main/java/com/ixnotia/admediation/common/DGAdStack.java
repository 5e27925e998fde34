package com.ixnotia.admediation.common;

import java.util.ArrayList;

/**
 * A stack of values; set replaces the whole content by one value (or empties it for null).
 */
public class DGAdStack<T> {
    private final ArrayList<T> mItems = new ArrayList<>();

    /**
     * Null when the stack is empty, and also when null itself was pushed last.
     */
    public synchronized T top() {
        return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
    }

    public synchronized void push(T item) {
        mItems.add(item);
    }

    /**
     * After set(null), top returns null.
     */
    public synchronized void set(T item) {
        mItems.clear();
        if (item != null) {
            mItems.add(item);
        }
    }
}
