/*
 * Exercises the ADL care-plan flow end to end: the engine scores the answers, picks a dependency
 * level and derives care items, and the store then saves assessments and plans, keeps user items
 * and tracks same-day checks. The last test runs the mock sync and reads the receipt back from the
 * stored record. The record helper takes its total and level from the engine itself, so each test
 * record agrees with what the engine would compute.
 */
package com.solnotro.carerecord.util

import com.solnotro.carerecord.util.AdlCarePlanEngine.CarePeriod
import com.solnotro.carerecord.util.AdlCarePlanEngine.DependencyLevel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdlCarePlanTest {

    /**
     * Fills totalScore and level from the same scores, so a comparison sees the values the engine
     * itself would produce.
     */
    private fun record(scores: Map<String, Int>): AdlCarePlanEngine.AdlAssessmentRecord {
        val total = AdlCarePlanEngine.computeTotalScore(scores)
        return AdlCarePlanEngine.AdlAssessmentRecord(
            scores = scores, totalScore = total, level = AdlCarePlanEngine.computeDependencyLevel(total)
        )
    }

    @Test
    fun scoringLevelsAndPrescriptionFollowTheAnswers() {
        val full = AdlCarePlanEngine.defaultScores()
        assertEquals(100, AdlCarePlanEngine.computeTotalScore(full))
        assertEquals(DependencyLevel.INDEPENDENT, AdlCarePlanEngine.computeDependencyLevel(100))
        // A full-score assessment yields only the two maintenance items, one morning and one
        // night, and no deficit items.
        assertEquals(listOf("adl_maintain_morning", "adl_maintain_night"),
            AdlCarePlanEngine.generateCareItems(full).map { it.id })

        // An out-of-range answer is clamped: transfer 20 counts 15.
        val weak = full + mapOf("feeding" to 0, "transfer" to 20, "mobility" to 5, "bladder" to 5, "stairs" to 0)
        val total = AdlCarePlanEngine.computeTotalScore(weak)
        // Four items lose points, 35 in all, so the total is 65, and the clamped transfer answer
        // costs nothing.
        assertEquals(100 - 10 - 10 - 5 - 10, total)
        assertEquals(DependencyLevel.MILD, AdlCarePlanEngine.computeDependencyLevel(total))
        // Together these show the bands: 65 is still MILD while 60 is already MODERATE, and 40 is
        // SEVERE.
        assertEquals(DependencyLevel.MODERATE, AdlCarePlanEngine.computeDependencyLevel(60))
        assertEquals(DependencyLevel.SEVERE, AdlCarePlanEngine.computeDependencyLevel(40))
        val items = AdlCarePlanEngine.generateCareItems(weak)
        // The item order is fixed by the engine, not by the answer map: continence comes last even
        // though bladder was answered before stairs.
        assertEquals(listOf("adl_feeding", "adl_mobility", "adl_stairs", "adl_continence"), items.map { it.id })
        assertEquals("端坐位慢速喂食防呛咳", items[0].title)
        assertEquals(CarePeriod.NIGHT, items.last().period)

        // The newer record goes first, so delta is 65 − 100 = −35, and declined items follow the
        // questionnaire order, which differs from the care-item order.
        val cmp = AdlCarePlanEngine.compareAssessments(record(weak), record(full))
        assertEquals(-35, cmp.delta)
        assertEquals(listOf("进食", "控制小便", "平地行走", "上下楼梯"), cmp.declinedItems)
        // The receipt joins "SH-", the day in yyyyMMdd form and the sequence padded to four
        // digits, so 7 becomes 0007.
        assertEquals("SH-20260101-0007", AdlCarePlanEngine.generateReceiptId(
            java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA).parse("20260101")!!.time, 7))
    }

    @Test
    fun savedPlanBecomesLatestAndKeepsUserItemsWithTodayOnlyChecks() {
        val first = record(AdlCarePlanEngine.defaultScores())
        AdlCarePlanStore.saveAssessmentAndPlan(first, AdlCarePlanEngine.generateCareItems(first.scores))
        // The stored title is trimmed, and the returned item carries the id used in the later
        // checks.
        val custom = AdlCarePlanStore.addUserCareItem(CarePeriod.EVENING, "  泡脚  ", "温水")
        assertEquals("泡脚", custom.title)

        val second = record(AdlCarePlanEngine.defaultScores() + ("bathing" to 0))
        // Saving a second plan moves the first record to "previous" and replaces the generated
        // items, while the user item is kept after them.
        AdlCarePlanStore.saveAssessmentAndPlan(second, AdlCarePlanEngine.generateCareItems(second.scores))
        assertEquals(second.id, AdlCarePlanStore.getLatestAssessment()!!.id)
        assertEquals(first.id, AdlCarePlanStore.getPreviousAssessment()!!.id)
        assertEquals(listOf("adl_bathing", custom.id), AdlCarePlanStore.getPrescriptionItems().map { it.id })
        assertTrue(AdlCarePlanStore.getPrescriptionItems().last().isCustomAdded)

        // toggleCareItem returns the new state, so true means the item is now checked.
        assertTrue(AdlCarePlanStore.toggleCareItem(custom.id))
        assertTrue(AdlCarePlanStore.isCompletedToday(custom.id))
        // A check stored under another day reads as not done.
        MMKVStore.putString("adl_completed_date", "2000-01-01")
        assertFalse(AdlCarePlanStore.isCompletedToday(custom.id))
        // Because the stale check is dropped rather than toggled off, this toggle checks the item
        // again, and the next one clears it.
        assertTrue(AdlCarePlanStore.toggleCareItem(custom.id))
        assertFalse(AdlCarePlanStore.toggleCareItem(custom.id))
    }

    @Test
    fun mockSyncStoresTheReceiptOnItsRecord() {
        val rec = record(AdlCarePlanEngine.defaultScores())
        AdlCarePlanStore.saveAssessmentAndPlan(rec, emptyList())
        // The mock sync writes its result back onto the stored record, so re-reading the latest
        // assessment shows SYNC_SYNCED with the same receipt id and sync time.
        val result = runBlocking { MockAdlSyncRepository.syncAssessment(rec) }
        val stored = AdlCarePlanStore.getLatestAssessment()!!
        assertEquals(AdlCarePlanEngine.SYNC_SYNCED, stored.syncState)
        assertEquals(result.receiptId, stored.syncReceiptId)
        assertEquals(result.syncTime, stored.syncTime)
        assertTrue(AdlCarePlanEngine.buildCareSummaryText(stored, emptyList(), emptySet()).contains("归档回执：${result.receiptId}"))
    }
}
