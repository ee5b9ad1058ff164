/*
 * Persists abnormal event records as one JSON array under a single MMKVStore key, using Gson. Each
 * write reads the whole list, changes it and serialises all of it back. Newest-first order comes
 * from addRecord inserting at index 0.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object AbnormalEventStore {

    private const val KEY_ABNORMAL_LIST = "abnormal_event_list"

    /**
     * The id and createdAt defaults are filled in when a record is constructed in code.
     */
    data class AbnormalEventRecord(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val status: String,
        val desc: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllRecords(): List<AbnormalEventRecord> {
        val json = MMKVStore.getString(KEY_ABNORMAL_LIST, "[]")
        /**
         * Unparseable stored JSON or a null result yields an empty list instead of throwing, so
         * the next write replaces the stored data.
         */
        return try {
            val type: Type = object : TypeToken<List<AbnormalEventRecord>>() {}.type
            Gson().fromJson<List<AbnormalEventRecord>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<AbnormalEventRecord>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_ABNORMAL_LIST, json)
    }

    fun addRecord(record: AbnormalEventRecord) {
        val list = getAllRecords().toMutableList()
        list.add(0, record)
        saveList(list)
    }

    fun deleteRecord(id: String) {
        val list = getAllRecords().toMutableList()
        // An unknown id leaves the list unchanged, but the list is still saved.
        list.removeAll { it.id == id }
        saveList(list)
    }

    /**
     * Every record with a matching id gets the new status, and all other records are kept as they
     * are.
     */
    fun updateStatus(id: String, status: String) {
        val list = getAllRecords().map { if (it.id == id) it.copy(status = status) else it }
        saveList(list)
    }

    fun getCount(): Int = getAllRecords().size

    /**
     * Counts only records whose status exactly equals the string 需跟进.
     */
    fun getPendingCount(): Int = getAllRecords().count { it.status == "需跟进" }

    private fun getDateString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
