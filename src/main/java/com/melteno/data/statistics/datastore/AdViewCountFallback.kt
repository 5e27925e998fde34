/*
 * Recovers from any upstream error by emitting empty preferences instead of rethrowing, and the
 * throwable is discarded.
 */
package com.melteno.data.statistics.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

class AdViewCountFallback {
    suspend operator fun invoke(
        collector: FlowCollector<Preferences>,
        e: Throwable,
    ) {
        collector.emit(emptyPreferences())
        // ignore error
    }
}
