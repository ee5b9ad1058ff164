/*
 * The app's key-value store, kept in the platform's SharedPreferences (MMKV's native library
 * cannot load under Robolectric). init must run first, from CareRecordApp.
 */
package com.solnotro.carerecord.util

import android.content.Context
import android.content.SharedPreferences

object MMKVStore {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("carerecord_store", Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String? = null): String? = prefs.getString(key, default)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun contains(key: String): Boolean = prefs.contains(key)
}
