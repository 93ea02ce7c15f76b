package com.brabezo.nscreen.android.config

/**
 * A home page the debug toolbar offers. An empty url marks a separator.
 */
data class HomeAddr(val name: String, val url: String)
