/*
 * Check-in statistics over MedicineStore: a day's expected doses come from the medicines that
 * existed by the end of that day, its checked doses from that date's check-ins.
 */
package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object MedCheckinStats {

    data class DayPoint(val label: String, val expected: Int, val checked: Int, val ratePercent: Int)

    /**
     * The label and key are taken before the clock moves; the calendar then jumps to 23:59:59.999
     * of that day so medicines created at any time that day count as due.
     */
    private fun dayPoint(daysAgo: Int): DayPoint {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        val label = SimpleDateFormat("M/d", Locale.CHINA).format(cal.time)
        val key = DateUtil.keyOf(cal.timeInMillis)
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)
        val meds = MedicineStore.getMedicineList().filter { it.createdAt <= cal.timeInMillis }
        val expected = meds.sumOf { it.periods().size }
        /**
         * Expected and checked both use each medicine's current periods, counting "id|period"
         * entries found under that date's key.
         */
        val checked = meds.sumOf { med -> med.periods().count { MedicineStore.isPeriodCheckedOn(key, med.id, it) } }
        /**
         * Integer division floors: 2 of 3 doses gives 66, and a day with nothing due gives 0
         * rather than dividing by zero.
         */
        return DayPoint(label, expected, checked, if (expected > 0) checked * 100 / expected else 0)
    }

    /** 近 7 日，最早的在前。 */
    fun last7DaysSeries(): List<DayPoint> = (6 downTo 0).map { dayPoint(it) }

    /** 有应服剂量的日子的平均按时率；没有这样的日子时为 0。 */
    fun weekAverageRate(): Int {
        // Days with nothing due are left out so they don't pull the mean down; rates 100 and 50
        // average 75.0, and toInt truncates any fraction.
        val due = last7DaysSeries().filter { it.expected > 0 }
        return if (due.isEmpty()) 0 else due.map { it.ratePercent }.average().toInt()
    }

    /** 从昨天往前连续全部打卡的天数，今天全部打卡后再加一天。 */
    fun fullStreakDays(): Int {
        var streak = 0
        while (true) {
            // Starting at yesterday keeps an unfinished today from breaking the streak; the loop
            // stops at the first day with a missed dose or nothing due, which any day before the
            // earliest medicine was created gives.
            val day = dayPoint(streak + 1)
            if (day.expected == 0 || day.checked < day.expected) break
            streak++
        }
        // Today is checked against MedicineStore's totals, which count every medicine regardless
        // of its createdAt.
        return if (MedicineStore.isTodayAllChecked()) streak + 1 else streak
    }
}
