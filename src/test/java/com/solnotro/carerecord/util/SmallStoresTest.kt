/*
 * Covers three small stores: abnormal events (newest first, a pending count of records still
 * marked "需跟进"), a mood stamp that is valid only on the day it was set, and phone masking.
 */
package com.solnotro.carerecord.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallStoresTest {

    @Test
    fun abnormalEventsAreNewestFirstAndMarkedHandled() {
        val fall = AbnormalEventStore.AbnormalEventRecord(type = "跌倒", status = "需跟进", desc = "夜间滑倒")
        AbnormalEventStore.addRecord(fall)
        AbnormalEventStore.addRecord(AbnormalEventStore.AbnormalEventRecord(type = "发热", status = "已处理", desc = "37.8"))
        assertEquals(listOf("发热", "跌倒"), AbnormalEventStore.getAllRecords().map { it.type })
        assertEquals(listOf("夜间滑倒"), AbnormalEventStore.getAllRecords().filter { it.type == "跌倒" }.map { it.desc })
        // Only the fall record was added with the follow-up status, so one is pending, and marking
        // it handled brings the count to 0.
        assertEquals(1, AbnormalEventStore.getPendingCount())
        AbnormalEventStore.updateStatus(fall.id, "已处理")
        assertEquals(0, AbnormalEventStore.getPendingCount())
        AbnormalEventStore.deleteRecord(fall.id)
        // Deleting the fall leaves only the fever record.
        assertEquals(1, AbnormalEventStore.getCount())
    }

    @Test
    fun moodStampCountsForTodayOnly() {
        assertNull(MoodStampStore.today())
        MoodStampStore.setToday(MoodStampStore.Stamp.TEA)
        assertEquals(MoodStampStore.Stamp.TEA, MoodStampStore.today())
        // Moving the stored stamp date to another day makes today() read null, though the stamp
        // itself stays stored.
        MMKVStore.putString("mood_stamp_date", "2000-01-01")
        assertNull(MoodStampStore.today())
    }

    @Test
    fun phoneIsMaskedOnlyWhenWellFormed() {
        // An 11-digit number keeps its first three and last four digits, while a shorter string
        // comes back unchanged.
        assertEquals("138****5678", UserPrefs.maskPhone("13812345678"))
        assertEquals("12345", UserPrefs.maskPhone("12345"))
    }
}
