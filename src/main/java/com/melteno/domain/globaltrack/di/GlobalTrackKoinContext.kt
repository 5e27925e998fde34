/*
 * Holds the Koin application that GlobalTrack components resolve from.
 */
package com.melteno.domain.globaltrack.di

import org.koin.core.KoinApplication

/** Set by GlobalTrack.init. */
object GlobalTrackKoinContext {
    /**
     * Reading it before init sets it throws UninitializedPropertyAccessException.
     */
    lateinit var koinApplication: KoinApplication
}
