/*
 * Reads and writes strings in one private SharedPreferences file named app_preferences. putString
 * uses apply(), which updates memory at once and writes to disk in the background.
 */
package com.brabezo.nscreen.android.util

import android.content.Context

object PreferencesUtil {
    private const val NAME = "app_preferences"

    fun getString(context: Context, key: String, defaultValue: String?): String? =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defaultValue)

    fun putString(context: Context, key: String, value: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
