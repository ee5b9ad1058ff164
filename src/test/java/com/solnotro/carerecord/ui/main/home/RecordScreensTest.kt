/*
 * Covers the home record screens: vitals, diet and wellness, abnormal events, and the fall,
 * cognitive and ADL assessment wizards. Each test enters data through the screen's sheets or
 * buttons, then checks both the visible summary and the matching store. The tests also cover input
 * validation, deletion, restoring state after recreation, and the delayed step advance that makes
 * a quick second tap in a wizard count as a single step.
 */
package com.solnotro.carerecord.ui.main.home

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.adl.AdlAssessmentActivity
import com.solnotro.carerecord.util.AbnormalEventStore
import com.solnotro.carerecord.util.AdlCarePlanEngine
import com.solnotro.carerecord.util.AdlCarePlanStore
import com.solnotro.carerecord.util.DietStore
import com.solnotro.carerecord.util.VitalsStore
import com.solnotro.carerecord.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordScreensTest {

    /**
     * The reified type lets one helper build any activity, with an optional launch intent.
     */
    private inline fun <reified A : Activity> open(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().visible().get()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.fill(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * The newest dialog is the bottom sheet just opened by the preceding tap.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Depth-first search for the first TextView whose whole text matches, or null when none does.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun vitalsAreRecordedChartedAndDeleted() {
        val screen = open<VitalsRecordActivity>()
        screen.tap(R.id.btn_open_vitals_sheet)
        val bpSheet = sheet()
        // A systolic value of 300 is rejected: a toast appears, the sheet stays open, and nothing
        // is stored.
        bpSheet.fill(R.id.sheet_et_sys, "300")
        bpSheet.fill(R.id.sheet_et_dia, "85")
        bpSheet.tap(R.id.sheet_btn_save)
        assertEquals(screen.getString(R.string.vitals_input_invalid), toast())
        assertTrue(bpSheet.isShowing && VitalsStore.getHistoryByType("bp").isEmpty())

        // Only systolic is corrected; the diastolic 85 entered earlier is kept.
        bpSheet.fill(R.id.sheet_et_sys, "135")
        bpSheet.tap(R.id.sheet_btn_save)
        assertFalse(bpSheet.isShowing)
        assertEquals("135 / 85 mmHg", screen.text(R.id.tv_bp_latest_val))
        // A reading of 135/85 is graded as high-normal.
        assertEquals("正常高值", screen.text(R.id.tv_bp_grade_badge))
        assertEquals("历史记录（1 条）", screen.text(R.id.tv_history_header))

        val web = screen.findViewById<WebView>(R.id.webview_chart)
        // onPageFinished is called by hand because the WebView never loads the page under
        // Robolectric.
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/echarts_chart.html")
        val js = shadowOf(web).lastEvaluatedJavascript
        // The bp payload holds the recorded pair and also a point whose values are both null.
        assertTrue(js, js.startsWith("javascript:renderChart('bp', [") && js.contains("\"values\":[135,85]") && js.contains("\"values\":[null,null]"))
        assertTrue(screen.assets.open("echarts_chart.html").bufferedReader().readText().contains("function renderChart(type, points)"))

        screen.tap(R.id.tab_glucose)
        // Each tab has its own history; glucose starts with none and shows the empty view.
        assertEquals("历史记录（0 条）", screen.text(R.id.tv_history_header))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_empty).visibility)
        screen.tap(R.id.btn_open_vitals_sheet)
        val gluSheet = sheet()
        // A glucose reading of 0 is rejected and keeps the sheet open.
        gluSheet.fill(R.id.sheet_et_glu, "0")
        gluSheet.tap(R.id.sheet_btn_save)
        assertTrue(gluSheet.isShowing)
        gluSheet.fill(R.id.sheet_et_glu, "6.2")
        gluSheet.tap(R.id.sheet_btn_save)
        assertEquals("6.2 mmol/L", screen.text(R.id.tv_glu_latest_val))

        val list = screen.findViewById<RecyclerView>(R.id.rv_history)
        // Rows can appear only after a later layout pass, so this polls up to 200 times with a 10
        // ms sleep and an idle, about 2 seconds at most, until the first row exists.
        repeat(200) { if (list.childCount == 0) { Thread.sleep(10); idle() } }
        // A long press asks for confirmation; accepting it deletes only the glucose record, and
        // the bp record stays.
        list.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(VitalsStore.getHistoryByType("glucose").isEmpty())
        assertEquals(1, VitalsStore.getHistoryByType("bp").size)
    }

    @Test
    fun dietWaterPainAndSleepAreStoredAndSummarised() {
        val screen = open<DietWellnessActivity>()
        screen.tap(R.id.card_summary_diet)
        sheet().apply {
            tap(R.id.chip_meal_lunch)
            tap(R.id.chip_appetite_good)
            fill(R.id.et_diet_content, "小米粥")
            fill(R.id.et_diet_water, "250")
            tap(R.id.btn_sheet_save)
        }
        // The summary shows the meal and the appetite label.
        assertEquals("午餐 · 食欲良好", screen.text(R.id.tv_summary_diet))

        screen.tap(R.id.card_summary_water)
        sheet().tap(R.id.btn_water_add_200)
        // The diet record's 250 ml counts toward today's water, so adding 200 gives 450.
        assertEquals("今日饮水 450 ml", sheet().findViewById<TextView>(R.id.tv_sheet_water_current).text.toString())
        assertEquals("450 ml\n点击快速补水", screen.text(R.id.tv_summary_water))
        assertEquals(450, WaterIntakeStore.getTodayWaterMl())

        screen.tap(R.id.card_summary_pain)
        sheet().apply {
            findViewById<SeekBar>(R.id.sb_pain_level).progress = 6
            tap(R.id.chip_part_joint)
            tap(R.id.btn_sheet_save)
        }
        assertEquals("关节 · 6/10 级", screen.text(R.id.tv_summary_pain))

        screen.tap(R.id.card_summary_sleep)
        val sleep = sheet()
        // A value of 25 hours is rejected with a toast, and no sleep record is stored.
        sleep.fill(R.id.et_sleep_hours, "25")
        sleep.tap(R.id.btn_sheet_save)
        assertEquals(screen.getString(R.string.diet_sleep_invalid), toast())
        assertTrue(sleep.isShowing && DietStore.getAllSleepRecords().isEmpty())
        sleep.fill(R.id.et_sleep_hours, "7.5")
        sleep.tap(R.id.btn_sheet_save)
        assertEquals("良好 · 7.5 小时", screen.text(R.id.tv_summary_sleep))

        val recent = screen.findViewById<ViewGroup>(R.id.ll_recent_container)
        // The recent list is expected to hold exactly three entries at this point.
        assertEquals(3, recent.childCount)
        assertNotNull(findText(recent, "饮食 · 午餐"))
        // Id and createdAt are generated, so both are blanked with copy() before the whole record
        // is compared.
        assertEquals(DietStore.DietRecord(id = "", mealType = "午餐", appetite = "良好", content = "小米粥", waterMl = 250, createdAt = 0),
            DietStore.getAllDietRecords().single().copy(id = "", createdAt = 0))
    }

    @Test
    fun abnormalEventsAreAddedFilteredAndHandled() {
        val screen = open<AbnormalEventActivity>()
        // Saving with no description is refused, and the store stays empty.
        screen.tap(R.id.btn_save)
        assertEquals(screen.getString(R.string.abnormal_toast_desc_required), toast())
        assertEquals(0, AbnormalEventStore.getCount())

        screen.tap(R.id.abnormal_chip_choking)
        screen.tap(R.id.abnormal_status_follow)
        screen.findViewById<EditText>(R.id.et_desc).setText("午饭时呛咳")
        screen.tap(R.id.btn_save)
        // The chosen type and status chips are stored together with the description.
        assertEquals("呛咳 需跟进 午饭时呛咳", AbnormalEventStore.getAllRecords().single().let { "${it.type} ${it.status} ${it.desc}" })
        assertEquals("共 1 条 · 待跟进 1 条", screen.text(R.id.tv_stats))

        val list = screen.findViewById<ViewGroup>(R.id.ll_abnormal_list)
        screen.tap(R.id.abnormal_filter_done)
        // The handled filter has no match yet, so the list shows its empty message.
        assertNotNull(findText(list, "当前筛选下暂无异常记录"))
        screen.tap(R.id.abnormal_filter_all)
        // Marking the record handled changes its status and lowers the pending count to 0.
        findText(list, "标记为已处理 ›")!!.performClick()
        assertEquals("已处理", AbnormalEventStore.getAllRecords().single().status)
        assertEquals("共 1 条 · 待跟进 0 条", screen.text(R.id.tv_stats))
    }

    /**
     * Taps yes or no for each question index, then submit. The 200 ms idle lets each delayed step
     * advance finish, because a tap during the delay is ignored.
     */
    private fun answer(screen: Activity, yesId: Int, noId: Int, yes: (Int) -> Boolean, count: Int) {
        repeat(count) { i ->
            screen.tap(if (yes(i)) yesId else noId)
            idle(200)
        }
        screen.tap(R.id.btn_submit)
    }

    @Test
    fun fallAssessmentScoresLevelsAndCompares() {
        val screen = open<FallAssessmentActivity>()
        // Yes on the first two of eight questions gives 2 risk items, graded medium risk, with no
        // earlier result to compare.
        answer(screen, R.id.fall_btn_yes, R.id.fall_btn_no, { it < 2 }, 8)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.card_saved_result).visibility)
        assertEquals("风险项 2 项", screen.text(R.id.tv_saved_score))
        assertEquals("中风险", screen.text(R.id.tv_risk_badge))
        assertEquals("首次评估", screen.text(R.id.fall_tv_compare))

        screen.tap(R.id.fall_btn_retake)
        answer(screen, R.id.fall_btn_yes, R.id.fall_btn_no, { true }, 8)
        assertEquals("高风险", screen.text(R.id.tv_risk_badge))
        // The retake answers yes to all 8, so the comparison reports 8 - 2 = 6 more items.
        assertEquals("较上次增加 6 项，请多留意", screen.text(R.id.fall_tv_compare))
    }

    @Test
    fun quickSecondTapMovesTheWizardsOnOneQuestionOnly() {
        val screen = open<FallAssessmentActivity>()
        // The second tap comes before the advance delay has passed, so the wizard moves on only
        // once: to question 2, not 3.
        screen.tap(R.id.fall_btn_yes)
        screen.tap(R.id.fall_btn_no)
        idle(500)
        assertEquals("2 / 8", screen.text(R.id.fall_step_indicator))
        repeat(5) { screen.tap(R.id.fall_btn_no); idle(200) }
        // The last question is reached the same way: the double tap moves from 7 to 8 only.
        screen.tap(R.id.fall_btn_yes)
        screen.tap(R.id.fall_btn_no)
        idle(500)
        assertEquals("8 / 8", screen.text(R.id.fall_step_indicator))

        val cognitive = open<CognitiveAssessmentActivity>()
        cognitive.tap(R.id.cog_btn_yes)
        // A quick submit tap does not skip ahead either; the wizard stays on question 2.
        cognitive.tap(R.id.btn_submit)
        idle(500)
        assertEquals("2 / 8", cognitive.text(R.id.cog_step_indicator))
    }

    @Test
    fun vitalsRecreatedOnGlucoseKeepTheGlucoseTabSelected() {
        val controller = Robolectric.buildActivity(VitalsRecordActivity::class.java).setup()
        controller.get().tap(R.id.tab_glucose)
        val screen = controller.recreate().get()
        // After recreation the glucose tab is still selected, which shows as its white text color.
        assertEquals(screen.getColor(R.color.white), screen.findViewById<TextView>(R.id.tab_glucose).currentTextColor)
    }

    @Test
    fun cognitiveAssessmentSavesAndShowsTheLatest() {
        val first = open<CognitiveAssessmentActivity>()
        assertEquals(View.GONE, first.findViewById<View>(R.id.cog_view_latest_btn).visibility)
        // Only question index 3 is answered yes, so there is 1 abnormal item, graded as good
        // cognition.
        answer(first, R.id.cog_btn_yes, R.id.cog_btn_no, { it == 3 }, 8)
        assertEquals("认知良好", first.text(R.id.tv_level_badge))

        val again = open<CognitiveAssessmentActivity>()
        // The view-latest button is hidden until a result is saved; on the next launch it shows
        // the stored result.
        again.tap(R.id.cog_view_latest_btn)
        assertEquals("异常表现 1 项", again.text(R.id.tv_saved_score))
        assertEquals(again.getString(R.string.cognitive_suggestion_good), again.text(R.id.tv_saved_suggestion))
    }

    @Test
    fun adlWizardSavesSyncsAndShowsTheCarePlan() {
        val screen = open<AdlAssessmentActivity>()
        (screen.findViewById<ViewGroup>(R.id.adl_options_container)).getChildAt(1).performClick()
        repeat(AdlCarePlanEngine.QUESTIONS.size) { screen.tap(R.id.adl_btn_next) }
        val mild = AdlCarePlanEngine.DependencyLevel.MILD.label
        assertEquals("95 分 · $mild", screen.text(R.id.adl_result_score))
        // The badge reads as syncing at first. After 500 ms idle a receipt id has been stored, and
        // the badge shows it.
        assertEquals(screen.getString(R.string.adl_sync_syncing), screen.text(R.id.adl_result_sync_badge))
        idle(500)
        val receipt = AdlCarePlanStore.getLatestAssessment()!!.syncReceiptId
        assertTrue(receipt.isNotBlank())
        assertEquals("已备案 · $receipt", screen.text(R.id.adl_result_sync_badge))
        val items = AdlCarePlanStore.getPrescriptionItems()
        assertEquals("专属护理项（${items.size} 项）", screen.text(R.id.adl_result_items_title))

        // EXTRA_SHOW_RESULT skips the wizard and shows the saved score and the same number of care
        // items.
        val plan = open<AdlAssessmentActivity>(Intent().putExtra(AdlAssessmentActivity.EXTRA_SHOW_RESULT, true))
        assertEquals(View.GONE, plan.findViewById<View>(R.id.adl_wizard_container).visibility)
        assertEquals("95 分 · $mild", plan.text(R.id.adl_result_score))
        assertEquals(items.size, plan.findViewById<ViewGroup>(R.id.adl_result_items_list).childCount)
    }
}
