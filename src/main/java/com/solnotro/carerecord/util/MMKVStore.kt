/*
 * The app's key-value store, kept in the platform's SharedPreferences (MMKV's native library
 * cannot load under Robolectric). init must run first, from CareRecordApp.
 */
package com.solnotro.carerecord.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken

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

    /** A Gson JSON list under key; unreadable or missing data reads as an empty list. */
    inline fun <reified T> getList(key: String): List<T> = try {
        SeedGson.gson.fromJson<List<T>>(getString(key, "[]"), object : TypeToken<List<T>>() {}.type) ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    fun <T> putList(key: String, list: List<T>) {
        putString(key, SeedGson.gson.toJson(list))
    }
}
