/*
 * Checks one-time seeding of quotes, tips and lessons, the lesson refresh driven by a stored
 * version, and the text of the weekly report and medical summary. Seeding writes the stores only
 * when they are empty, and lessons are reloaded only when "seed_lesson_version" differs from the
 * asset's version. The report tests fill several stores and look for fixed fragments in the built
 * text.
 */
package com.solnotro.carerecord.util

import com.solnotro.carerecord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeedAndReportTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun seedsOnceAndReplacesLessonsOnNewVersion() {
        SeedStore.seedAllIfNeeded(app)
        val quotes = EncStore.getAll()
        assertTrue(quotes.isNotEmpty() && TipStore.getAll().isNotEmpty() && LessonStore.count() > 0)
        LessonStore.getAll().forEach {
            // getIdentifier returns 0 for a missing resource, so every seeded coverIcon must name
            // a drawable in the package.
            assertNotEquals(it.coverIcon, 0, app.resources.getIdentifier(it.coverIcon, "drawable", app.packageName))
        }
        // The first nextOne moves from quote 0 to quote 1; after a full cycle of advances, today()
        // is back at quote 0.
        assertEquals(quotes[1], EncStore.nextOne())
        repeat(quotes.size - 1) { EncStore.nextOne() }
        assertEquals(quotes[0], EncStore.today())

        EncStore.saveAll(listOf(EncStore.Encouragement("自己的话")))
        SeedStore.seedAllIfNeeded(app)
        // A second seeding leaves the user's own quote list in place.
        assertEquals("自己的话", EncStore.today()?.text)

        val seeded = LessonStore.getAll()
        LessonStore.saveAll(listOf(LessonStore.Lesson(id = "old", title = "旧课程")))
        SeedStore.refreshLessonsIfAssetUpdated(app)
        // The stored version still matches, so the refresh keeps the user's lesson list.
        assertEquals(listOf("old"), LessonStore.getAll().map { it.id })
        MMKVStore.putString("seed_lesson_version", "0")
        // Resetting the stored version to "0" forces a reload, which replaces the list with the
        // seeded lessons.
        SeedStore.refreshLessonsIfAssetUpdated(app)
        assertEquals(seeded, LessonStore.getAll())
    }

    @Test
    fun reportsCarryTheStoredRecords() {
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "阿司匹林", dosage = "1片", periodMorning = true))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 130, diastolic = 85))
        AbnormalEventStore.addRecord(AbnormalEventStore.AbnormalEventRecord(type = "跌倒", status = "需跟进", desc = "夜间滑倒"))
        ObservationStore.add(ObservationStore.Observation(mood = "平静", appetite = "正常", selfCare = "可自理"))
        FallAssessmentStore.saveAssessment(FallAssessmentStore.FallAssessment(totalScore = 3, riskLevel = app.getString(R.string.fall_risk_mid)))
        // Two morning steps are checked, which the weekly report shows as "晨间照护：2 项".
        CareFlowStore.toggleStep("morning", 0)
        CareFlowStore.toggleStep("morning", 2)
        ProfileStore.saveProfile("王奶奶", "82", "女", "A", "高血压", "青霉素", "市一院", "王明", "13812345678")

        val weekly = WeeklyReportBuilder.build()
        listOf("晨间照护：2 项", "- 阿司匹林 1片 · 早晨", "今日打卡：0/1 次", "血压记录 1 天，均值 130/85 mmHg",
            "[跌倒/需跟进] 夜间滑倒", "情绪:平静 食欲:正常 活动:可自理", "中风险（3 项）")
            .forEach { assertTrue(it, weekly.contains(it)) }

        val summary = MedicalSummaryBuilder.build()
        listOf("姓名：王奶奶", "年龄：82　性别：女", "过敏史：青霉素", "紧急联系人：王明 13812345678", "- 阿司匹林 1片 · 早晨",
            "任务达标：1/7 天", "血压 130/85 mmHg", "已勾选 3 / 共 8 项", "[跌倒/需跟进] 夜间滑倒")
            .forEach { assertTrue(it, summary.contains(it)) }
    }
}
