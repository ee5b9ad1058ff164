/*
 * The four care flows, each a string array of steps, and per day the indices of the steps checked
 * in each flow (a Gson list under the flow key and the date key in MMKVStore).
 */
package com.solnotro.carerecord.util

import androidx.annotation.ArrayRes
import com.solnotro.carerecord.R

object CareFlowStore {

    private const val KEY_CHECKED_PREFIX = "care_flow_checked_"

    val FLOW_KEYS = listOf("morning", "medication", "night", "visit")

    @ArrayRes
    fun stepsRes(flowKey: String): Int = when (flowKey) {
        "morning" -> R.array.care_flow_morning_steps
        "medication" -> R.array.care_flow_medication_steps
        "night" -> R.array.care_flow_night_steps
        else -> R.array.care_flow_visit_steps
    }

    fun getCheckedSteps(flowKey: String, dateKey: String = DateUtil.todayKey()): List<Int> =
        MMKVStore.getList(KEY_CHECKED_PREFIX + flowKey + "_" + dateKey)

    /** 切换今日某流程某步骤的勾选，返回切换后是否已勾选。 */
    fun toggleStep(flowKey: String, index: Int): Boolean {
        val list = getCheckedSteps(flowKey)
        val checked = index !in list
        MMKVStore.putList(KEY_CHECKED_PREFIX + flowKey + "_" + DateUtil.todayKey(), if (checked) list + index else list - index)
        return checked
    }

    /** 近 7 日的日期键（最早的在前）-> 当日勾选的步骤数。 */
    fun getLast7DaysCheckedCount(flowKey: String): Map<String, Int> =
        DateUtil.last7DayKeys().associateWith { getCheckedSteps(flowKey, it).size }
}
