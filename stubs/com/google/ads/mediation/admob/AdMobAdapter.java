/*
 * Stand-in for Google Mobile Ads' AdMobAdapter: only the class that AdMob's own network extras are keyed by.
 */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
