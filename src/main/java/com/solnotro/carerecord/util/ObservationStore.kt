/*
 * Daily observations (mood, appetite, self-care and a note) as one Gson list in MMKVStore, newest
 * first.
 */
package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object ObservationStore {

    private const val KEY_OBSERVATION_LIST = "observation_list"

    /**
     * mood, appetite and selfCare are free text; createdAt is fixed when the object is built and
     * is what getDateStringOf formats.
     */
    data class Observation(
        val id: String = UUID.randomUUID().toString(),
        val mood: String,
        val appetite: String,
        val selfCare: String,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * Newest first, because add prepends before writing the whole list back.
     */
    fun getAll(): List<Observation> = MMKVStore.getList(KEY_OBSERVATION_LIST)

    fun add(observation: Observation) {
        MMKVStore.putList(KEY_OBSERVATION_LIST, listOf(observation) + getAll())
    }

    /**
     * Unlike DateUtil's keys, this uses the device's default locale and includes hours and
     * minutes; a new formatter is made on every call.
     */
    fun getDateStringOf(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}
