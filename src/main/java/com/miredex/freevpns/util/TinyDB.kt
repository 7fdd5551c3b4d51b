/*
 * Typed wrapper over one private SharedPreferences file named after the package. Each put applies
 * asynchronously. Each get returns a fixed default (empty text, 0, 0L or false) for a missing key,
 * so callers cannot tell an absent key from a stored default.
 */
package com.miredex.freevpns.util

import android.content.Context

/** The app's own preferences. */
class TinyDB(context: Context) {
    private val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
    fun getInt(key: String) = preferences.getInt(key, 0)
    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    fun getLong(key: String) = preferences.getLong(key, 0L)
    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    fun getBoolean(key: String) = preferences.getBoolean(key, false)
    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
