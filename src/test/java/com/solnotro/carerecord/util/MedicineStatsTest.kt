/*
 * Checks medicine check-ins and vitals over dated day keys. Check-ins are stored per date under
 * "medicine_checkin_" plus the day key, as "id|period" strings, and the daily series, average and
 * streak are read from those lists against the periods each medicine has due. Vitals are grouped
 * by day, and each day keeps its latest reading.
 */
package com.solnotro.carerecord.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MedicineStatsTest {

    /**
     * One day in milliseconds (86,400,000), used to move createdAt back by whole days.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun checkinsAreKeptPerDateAndCountsFollowPeriods() {
        val aspirin = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true, periodNight = true)
        MedicineStore.addMedicine(aspirin)
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "二甲双胍", periodNoon = true))
        assertEquals(listOf("早晨", "睡前"), aspirin.periods())
        // The count is the number of periods due today across all medicines: two for aspirin plus
        // one for the noon medicine.
        assertEquals(3, MedicineStore.getTodayTotalCount())

        assertTrue(MedicineStore.toggleCheckin(aspirin.id, "早晨"))
        assertTrue(MedicineStore.isPeriodChecked(aspirin.id, "早晨"))
        assertFalse(MedicineStore.isPeriodChecked(aspirin.id, "睡前"))
        assertEquals(1, MedicineStore.getTodayCheckedCount())
        assertFalse(MedicineStore.isTodayAllChecked())
        // A check counts only for its own date: keyDaysAgo(-1) is tomorrow's key, and it shows
        // nothing checked.
        assertFalse(MedicineStore.isPeriodCheckedOn(DateUtil.keyDaysAgo(-1), aspirin.id, "早晨"))

        assertFalse(MedicineStore.toggleCheckin(aspirin.id, "早晨"))
        assertEquals(0, MedicineStore.getTodayCheckedCount())
    }

    @Test
    fun seriesAverageAndStreakOverSeveralDays() {
        val med = MedicineStore.MedicineItem(
            name = "氨氯地平", periodMorning = true, periodNight = true,
            createdAt = System.currentTimeMillis() - 4 * day
        )
        MedicineStore.addMedicine(med)
        // 4 and 3 days ago and yesterday complete, 2 days ago half; before that nothing was due.
        mapOf(4 to listOf("早晨", "睡前"), 3 to listOf("早晨", "睡前"), 2 to listOf("早晨"), 1 to listOf("早晨", "睡前"))
            .forEach { (ago, periods) -> MMKVStore.putList("medicine_checkin_" + DateUtil.keyDaysAgo(ago), periods.map { "${med.id}|$it" }) }

        val series = MedCheckinStats.last7DaysSeries()
        // The series runs from six days ago to today, and the two days before createdAt expect
        // nothing.
        assertEquals(listOf(0, 0, 2, 2, 2, 2, 2), series.map { it.expected })
        assertEquals(listOf(0, 0, 100, 100, 50, 100, 0), series.map { it.ratePercent })
        // Days with nothing due are left out: (100 + 100 + 50 + 100 + 0) / 5 = 70, whereas
        // averaging over seven days would give 50.
        assertEquals(70, MedCheckinStats.weekAverageRate())
        // Today being incomplete does not end the streak; yesterday counts, and the half day two
        // days ago stops it at 1.
        assertEquals(1, MedCheckinStats.fullStreakDays())

        MedicineStore.toggleCheckin(med.id, "早晨")
        MedicineStore.toggleCheckin(med.id, "睡前")
        // Checking both of today's periods makes the average (350 + 100) / 5 = 90 and extends the
        // streak to today plus yesterday.
        assertEquals(90, MedCheckinStats.weekAverageRate())
        assertEquals(2, MedCheckinStats.fullStreakDays())
    }

    @Test
    fun nothingDueGivesZeroRates() {
        // With no medicines, nothing is due, so both rates are 0 and the day does not count as all
        // checked.
        assertEquals(0, MedCheckinStats.weekAverageRate())
        assertEquals(0, MedCheckinStats.fullStreakDays())
        assertFalse(MedicineStore.isTodayAllChecked())
    }

    @Test
    fun lastSevenDaysHoldEachDaysLatestReading() {
        val now = System.currentTimeMillis()
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 150, diastolic = 95, createdAt = now - 10 * day))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 128, diastolic = 82, createdAt = now - 3 * day))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 140, diastolic = 90, createdAt = now - 1000))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 120, diastolic = 80, createdAt = now))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = 6.1f, createdAt = now))

        // The map holds exactly the seven day keys in last7DayKeys order, and a day with no
        // reading maps to null.
        val week = VitalsStore.getLast7DaysByType("bp")
        assertEquals(DateUtil.last7DayKeys(), week.keys.toList())
        // Both today's readings fall on the same key, and the later one (120) wins over 140.
        assertEquals(120, week.getValue(DateUtil.todayKey())?.systolic)
        assertEquals(128, week.getValue(DateUtil.keyDaysAgo(3))?.systolic)
        assertNull(week.getValue(DateUtil.keyDaysAgo(1)))
        assertEquals(2, week.values.filterNotNull().size)
        // The full history is newest first and includes the reading from ten days ago, which is
        // outside the seven-day window.
        assertEquals(listOf(120, 140, 128, 150), VitalsStore.getHistoryByType("bp").map { it.systolic })
        // Today's vitals are counted across all types: two blood-pressure readings plus the
        // glucose reading.
        assertEquals(3, VitalsStore.getTodayVitals().size)
    }
}
