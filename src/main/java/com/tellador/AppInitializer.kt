/*
 * Offers an init entry point that takes a Context and ignores it.
 */
package com.tellador

import android.content.Context

/**
 * No-op initializer.
 */
@Suppress("UNUSED_PARAMETER")
object AppInitializer {
    fun init(context: Context) {
    }
}
