package com.brabezo.nscreen.android.util

import okhttp3.OkHttpClient

object OkHttpUtil {
    private val sharedClient: OkHttpClient by lazy { OkHttpClient() }

    /** The one client the app shares. */
    fun getClient(): OkHttpClient = sharedClient
}
