/*
 * Holds the Koin application that ToolKit components resolve from.
 */
package com.melteno.domain.sdk.di

import org.koin.core.KoinApplication

/** Set by ToolKit.init. */
object ToolkitKoinContext {
    /**
     * Reading it before ToolKit.init sets it throws UninitializedPropertyAccessException.
     */
    lateinit var koinApplication: KoinApplication
}
