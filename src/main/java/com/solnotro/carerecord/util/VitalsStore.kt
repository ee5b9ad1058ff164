/*
 * Blood pressure and glucose readings as one Gson list in MMKVStore, newest first.
 */
package com.solnotro.carerecord.util

import java.util.UUID

object VitalsStore {

    private const val KEY_VITAL_LIST = "vital_list"

    data class VitalItem(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val systolic: Int? = null,
        val diastolic: Int? = null,
        val glucose: Float? = null,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * Reads the whole stored list on every call, and each mutation below rewrites the full list.
     */
    private fun getAll(): List<VitalItem> = MMKVStore.getList(KEY_VITAL_LIST)

    fun addVital(item: VitalItem) {
        /**
         * Prepending keeps the stored list newest first.
         */
        MMKVStore.putList(KEY_VITAL_LIST, listOf(item) + getAll())
    }

    fun deleteVital(id: String) {
        // Deleting an id that is not stored rewrites the list unchanged.
        MMKVStore.putList(KEY_VITAL_LIST, getAll().filter { it.id != id })
    }

    fun getHistoryByType(type: String): List<VitalItem> =
        getAll().filter { it.type == type }.sortedByDescending { it.createdAt }

    /** 近 7 日的日期键（最早的在前）-> 当日最新一条，无记录为 null。 */
    fun getLast7DaysByType(type: String): Map<String, VitalItem?> {
        // History is sorted newest first, so first() in each day's group is that day's latest
        // reading.
        val byDay = getHistoryByType(type).groupBy { DateUtil.keyOf(it.createdAt) }
        // Days with no reading still appear, mapped to null, so every key from last7DayKeys is
        // present in the map.
        return DateUtil.last7DayKeys().associateWith { byDay[it]?.first() }
    }

    fun getTodayVitals(): List<VitalItem> = getAll().filter { DateUtil.keyOf(it.createdAt) == DateUtil.todayKey() }
}
