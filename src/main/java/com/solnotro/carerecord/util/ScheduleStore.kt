/*
 * Companion schedules: who accompanies the elder on which shift, per day, as one Gson list in
 * MMKVStore.
 */
package com.solnotro.carerecord.util

import java.util.UUID

object ScheduleStore {

    private const val KEY_SCHEDULE_LIST = "companion_schedule_list"

    data class Schedule(
        val id: String = UUID.randomUUID().toString(),
        val caregiverName: String,
        val shift: String,
        val dateKey: String = DateUtil.todayKey(),
        val createdAt: Long = System.currentTimeMillis()
    )

    fun addSchedule(schedule: Schedule) {
        MMKVStore.putList(KEY_SCHEDULE_LIST, listOf(schedule) + MMKVStore.getList<Schedule>(KEY_SCHEDULE_LIST))
    }

    fun getTodaySchedules(): List<Schedule> =
        MMKVStore.getList<Schedule>(KEY_SCHEDULE_LIST).filter { it.dateKey == DateUtil.todayKey() }
}
