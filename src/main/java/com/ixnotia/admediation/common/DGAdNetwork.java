/*
 * A process-wide instance holds a listener list and at most one connectivity BroadcastReceiver.
 * startMonitoring registers the receiver. Each connectivity broadcast reads the current active
 * network and hands it, possibly null, to every listener. stopMonitoring unregisters the receiver,
 * and monitoring can be started again afterward.
 */
package com.ixnotia.admediation.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity while monitoring and tells its listeners of each change.
 */
public class DGAdNetwork {
    private static DGAdNetwork sInstance;

    private final Context mContext;
    private final CopyOnWriteArrayList<DGAdNetworkListener> mListeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver mReceiver;

    private DGAdNetwork(Context context) {
        // Keeping the application context stops the singleton from holding on to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the context of the first call is used; contexts passed later are ignored.
     */
    public static synchronized DGAdNetwork getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DGAdNetwork(context);
        }
        return sInstance;
    }

    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public void registerListener(DGAdNetworkListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public synchronized void startMonitoring() {
        // A second start is a no-op, so listeners never hear a change twice from two receivers.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state is read fresh from ConnectivityManager rather than from the
                // broadcast's extras.
                NetworkInfo info = getNetworkInfo();
                for (DGAdNetworkListener listener : mListeners) {
                    listener.onNetworkStatusDidChange(info);
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void stopMonitoring() {
        if (mReceiver == null) {
            return;
        }
        // An IllegalArgumentException from unregistering a receiver that isn't registered is
        // swallowed, and the field is cleared either way so a later start can register anew.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        mReceiver = null;
    }
}
