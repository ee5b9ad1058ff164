/*
 * Initialises MMKVStore and then NetworkManager once per process, before any activity of the app
 * starts.
 */
package com.solnotro.carerecord

import android.app.Application

import com.solnotro.carerecord.net.http.NetworkManager
import com.solnotro.carerecord.util.MMKVStore

class CareRecordApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
        NetworkManager.init(this)
    }
}
