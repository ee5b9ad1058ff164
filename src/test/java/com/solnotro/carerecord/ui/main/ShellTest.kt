/*
 * Exercises the app shell end to end: the splash countdown, the consent dialog, the onboarding
 * pages, and the three main tabs (care sheet, medicine ledger, archive). It also covers a reminder
 * notification opening the check-in tab and a login result updating the archive. Screens are
 * launched with Robolectric. Unlike the medication tests, every tap idles the main looper, so
 * delayed posts and dialog callbacks run before the checks. Data is seeded straight into the
 * stores before a screen is built, so the screen reads it when it first appears.
 */
package com.solnotro.carerecord.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.config.AppConfig
import com.solnotro.carerecord.receiver.MedReminderReceiver
import com.solnotro.carerecord.ui.login.LoginActivity
import com.solnotro.carerecord.ui.main.adl.AdlAssessmentActivity
import com.solnotro.carerecord.ui.main.mine.JournalExportActivity
import com.solnotro.carerecord.ui.onboarding.SplashActivity
import com.solnotro.carerecord.util.AdlCarePlanEngine
import com.solnotro.carerecord.util.AdlCarePlanStore
import com.solnotro.carerecord.util.DietStore
import com.solnotro.carerecord.util.MedReminderPrefs
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.ObservationStore
import com.solnotro.carerecord.util.ProfileStore
import com.solnotro.carerecord.util.TipStore
import com.solnotro.carerecord.util.UserPrefs
import com.solnotro.carerecord.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * Advances the looper clock by ms and runs every task due by then; the default of 0 runs only
     * tasks that are ready now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Waits the configured countdown plus one extra second so that the final tick and the step
     * after it have run; for a 3-second countdown it idles 4000 ms.
     */
    private fun countdown() = idle(AppConfig.SPLASH_COUNTDOWN_SECONDS * 1000L + 1000)
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().visible().get()

    /** Main screen with the one-time profile guide already answered with "later". */
    private fun main(): MainActivity {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Lets the guide dialog appear. takeIf skips a dismissed dialog left over from an earlier
        // launch, and when no dialog is showing the safe calls do nothing.
        idle()
        (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
        idle()
        return screen
    }

    /**
     * Depth-first search that collects every view carrying the id, so rows that reuse the same
     * layout each contribute their title; a matching view is not searched further.
     */
    private fun View.all(id: Int): List<View> = when {
        this.id == id -> listOf(this)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all(id) }
        else -> emptyList()
    }

    /**
     * Collects every EditText in the tree, since the field in the custom-item dialog is found
     * without an id.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, depth-first, whose whole text equals the argument, or null when
     * none does.
     */
    private fun View.findViewWithText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewWithText(text) }
        else -> null
    }

    /**
     * Climbs two parents from the title to reach the clickable row. first() throws
     * NoSuchElementException when no title matches.
     */
    private fun Activity.rowTitled(title: String): View =
        window.decorView.all(R.id.cs_item_title).first { (it as TextView).text == title }.parent.parent as View

    @Test
    fun firstRunLeadsThroughConsentAndOnboardingToTheTabsAndASecondStartSkipsThem() {
        val first = splash()
        assertEquals("3 秒", first.text(R.id.splash_countdown))
        countdown()
        val consent = ShadowDialog.getLatestDialog()
        val agree = consent.findViewById<TextView>(R.id.btn_agree)
        // The agree button stays disabled until the consent checkbox is ticked.
        assertFalse(agree.isEnabled)
        consent.findViewById<CheckBox>(R.id.cb_agree).performClick()
        agree.performClick()
        assertFalse(consent.isShowing)

        val titles = mutableListOf<String>()
        // Four onboarding pages; the fourth tap on next starts MainActivity and finishes the
        // splash.
        repeat(4) {
            titles += first.text(R.id.onboard_title)
            first.tap(R.id.onboard_next)
        }
        assertEquals(listOf("每日护理单", "服药打卡", "健康台账", "松鹤档案"), titles)
        val next = shadowOf(first).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(first.isFinishing)

        // Reuses the intent the splash started, so the main screen receives exactly what
        // onboarding sent.
        val screen = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        idle()
        val guide = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Without a saved profile the care sheet falls back to a generic elder name.
        assertEquals("长者", screen.text(R.id.cs_elder_name))
        assertTrue(screen.findViewById<View>(R.id.tab_care_sheet).isSelected)
        screen.tap(R.id.tab_med_ledger)
        assertEquals("今日暂无服药安排", screen.text(R.id.ml_med_today))
        assertFalse(screen.findViewById<View>(R.id.tab_care_sheet).isSelected)
        // The guide dialog is still open across the tab switch, and its positive button jumps to
        // the archive tab.
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(screen.findViewById<View>(R.id.tab_songhe_archive).isSelected)
        assertEquals("登录账号", screen.text(R.id.archive_login_state))

        // A second start must open no new dialog, which shows that consent is remembered, and it
        // keeps the onboarding panel hidden.
        val dialogsBefore = ShadowDialog.getShownDialogs().size
        val again = splash()
        countdown()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size)
        assertEquals(View.GONE, again.findViewById<View>(R.id.onboard_panel).visibility)
    }

    @Test
    fun reminderNotificationAndMedChipOpenTheCheckinTab() {
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true))
        MedReminderPrefs.setEnabled(true)
        val app = RuntimeEnvironment.getApplication()
        // The receiver is called directly with a period extra. A stored morning medicine and
        // enabled reminders are set up first so that it posts a notification.
        MedReminderReceiver().onReceive(app, Intent().putExtra(MedReminderReceiver.EXTRA_PERIOD, "早晨"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() requires exactly one notification; its content intent is unwrapped so it can be
        // replayed as the launch intent.
        val open = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        val screen = Robolectric.buildActivity(MainActivity::class.java, open).setup().visible().get()
        idle()
        // Launching from the notification selects the ledger tab and its medicine segment.
        assertTrue(screen.findViewById<View>(R.id.tab_med_ledger).isSelected)
        assertTrue(screen.findViewById<View>(R.id.ml_seg_med).isSelected)

        val sheet = main()
        // The care sheet's medicine chip is found by its text and also leads to the ledger tab.
        sheet.window.decorView.findViewWithText("本时段还有 1 种药未服 ›")!!.performClick(); idle()
        assertTrue(sheet.findViewById<View>(R.id.tab_med_ledger).isSelected)
    }

    @Test
    fun disagreeingWithTheConsentEndsTheApp() {
        val screen = splash()
        countdown()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        // Disagreeing finishes the splash without starting any other screen.
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun careSheetChecklistIsCountedAndKeptForTheDay() {
        val screen = main()
        // The care sheet starts with eight routine items, none done.
        assertEquals("今日已完成 0/8 项", screen.text(R.id.cs_adl_progress_label))
        screen.rowTitled("协助洗漱").performClick(); idle()
        assertEquals("今日已完成 1/8 项", screen.text(R.id.cs_adl_progress_label))
        assertEquals(View.VISIBLE, screen.rowTitled("协助洗漱").findViewById<View>(R.id.cs_checkbox_tick).visibility)

        // A fresh MainActivity shows the same count, so completions are stored for the day rather
        // than held by the screen.
        val later = main()
        assertEquals("今日已完成 1/8 项", later.text(R.id.cs_adl_progress_label))
        later.tap(R.id.tab_songhe_archive)
        // The archive summary combines the unassessed fall risk with the same 1/8 routine
        // progress.
        assertEquals("跌倒风险：未评估 · 今日例行任务 1/8", later.text(R.id.archive_status_line))
    }

    private fun addCustomItem(screen: Activity, title: String) {
        screen.tap(R.id.cs_btn_add_custom)
        // This dialog is cast to the framework AlertDialog imported above, not the appcompat one
        // used in main(); the cast fails for any other type.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.editTexts().first().setText(title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test
    fun customCareItemNeedsATitle() {
        val screen = main()
        // A blank title is refused and nothing is added to the prescription items.
        addCustomItem(screen, "  ")
        assertEquals(screen.getString(R.string.care_custom_title_required), toast())
        assertTrue(AdlCarePlanStore.getPrescriptionItems().isEmpty())

        addCustomItem(screen, "泡脚")
        assertEquals(screen.getString(R.string.care_custom_added), toast())
        val item = AdlCarePlanStore.getPrescriptionItems().single()
        // A custom item is stored with the DAYTIME period.
        assertEquals("泡脚" to AdlCarePlanEngine.CarePeriod.DAYTIME, item.title to item.period)
        screen.rowTitled("泡脚").performClick(); idle()
        assertTrue(AdlCarePlanStore.isCompletedToday(item.id))
        // The custom row adds to the default eight items, so completing it gives 1/9.
        assertEquals("今日已完成 1/9 项", screen.text(R.id.cs_adl_progress_label))
    }

    @Test
    fun ledgerShowsRecordsTipsAndSavesObservations() {
        // Vitals and diet are seeded before the screen is built so the records panel has values to
        // show.
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 135, diastolic = 85))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = 6.2f))
        DietStore.addDietRecord(DietStore.DietRecord(mealType = "午餐", appetite = "好"))
        val screen = main()
        screen.tap(R.id.tab_med_ledger)

        // The ledger embeds the same add-medicine form ids as the medication screen.
        screen.findViewById<EditText>(R.id.add_et_name).setText("阿司匹林")
        screen.tap(R.id.add_chip_noon)
        screen.tap(R.id.add_btn_save)
        // Saving a noon medicine updates the noon bar summary, shows its detail, and sets today's
        // count to 0 of 1.
        assertEquals("1 种药", screen.findViewById<View>(R.id.med_bar_noon).findViewById<TextView>(R.id.period_summary).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.med_detail_noon).visibility)
        assertEquals("今日已打卡 0/1 次", screen.text(R.id.ml_med_today))

        screen.tap(R.id.ml_seg_records)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ml_panel_records).visibility)
        assertEquals("最新血压：135/85 mmHg", screen.text(R.id.ml_vitals_bp_text))
        assertEquals("最新血糖：6.2 mmol/L", screen.text(R.id.ml_vitals_glu_text))
        // Water reads 0 ml because the seeded lunch record sets no water, and missing sleep shows
        // as a prompt to record it.
        assertEquals("饮水 0ml · 午餐·好 · 未记睡眠（点击录入）", screen.text(R.id.ml_diet_summary_text))
        val tip = screen.text(R.id.ml_tip_title)
        // The tip title shown on screen has a prefix before its first space, so only the part
        // after it is compared with TipStore.
        assertEquals(TipStore.today()!!.title, tip.substringAfter(" "))
        screen.tap(R.id.ml_tip_change)
        assertNotEquals(tip, screen.text(R.id.ml_tip_title))

        // Saving an empty observation shows the input hint as a toast and stores nothing.
        screen.tap(R.id.ml_obs_save)
        assertEquals(screen.getString(R.string.journal_observation_input_hint), toast())
        screen.findViewById<EditText>(R.id.ml_obs_input).setText("午饭吃得香")
        screen.tap(R.id.ml_obs_save)
        assertEquals("午饭吃得香", ObservationStore.getAll().single().note)
        val history = screen.findViewById<ViewGroup>(R.id.ml_obs_history_list)
        // History rows end with " · " followed by the note.
        assertTrue((history.getChildAt(0) as TextView).text.endsWith(" · 午饭吃得香"))

        screen.tap(R.id.ml_seg_lessons)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.med_ledger_lessons_container).visibility)
        assertTrue(screen.findViewById<ViewGroup>(R.id.guide_lessons).childCount > 0)
    }

    @Test
    fun archiveShowsProfileAndAdlStatusAndSignsIn() {
        // The blank value in the profile shows as 无 in the detail line below.
        ProfileStore.saveProfile("王秀兰", "82", "女", "A", "", "青霉素", "", "王强", "13900001111")
        val scores = AdlCarePlanEngine.defaultScores()
        val total = AdlCarePlanEngine.computeTotalScore(scores)
        // Saves one assessment with default scores and an empty plan, so the archive has a score
        // but no earlier result to compare.
        AdlCarePlanStore.saveAssessmentAndPlan(
            AdlCarePlanEngine.AdlAssessmentRecord(scores = scores, totalScore = total, level = AdlCarePlanEngine.computeDependencyLevel(total)),
            emptyList()
        )
        val screen = main()
        screen.tap(R.id.tab_songhe_archive)
        assertEquals("王秀兰 · 82岁 · 女 · A型血", screen.text(R.id.archive_elder_headline))
        assertEquals("既往史：无\n过敏史：青霉素\n紧急联系人：王强 13900001111", screen.text(R.id.archive_elder_detail))
        assertEquals(screen.getString(R.string.care_sheet_adl_score_fmt, total, AdlCarePlanEngine.computeDependencyLevel(total).label), screen.text(R.id.archive_adl_score))
        // With only one assessment stored, the trend reads as a first assessment and the sync
        // badge shows it as not yet filed.
        assertEquals("首次评估", screen.text(R.id.archive_adl_trend))
        assertEquals("待备案", screen.text(R.id.archive_adl_sync_badge))

        screen.tap(R.id.archive_chip_weekly)
        // The weekly chip opens the export screen on its weekly tab.
        assertEquals(JournalExportActivity.TAB_WEEKLY, shadowOf(screen).nextStartedActivity.getIntExtra(JournalExportActivity.EXTRA_INITIAL_TAB, -1))
        screen.tap(R.id.archive_chip_care_plan)
        assertTrue(shadowOf(screen).nextStartedActivity.getBooleanExtra(AdlAssessmentActivity.EXTRA_SHOW_RESULT, false))

        screen.tap(R.id.archive_login_state)
        // Login is started for a result, so the archive updates only when that result is
        // delivered.
        val login = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        // The login is stored before the result arrives, because the archive reads the phone
        // number from UserPrefs when it handles the result.
        UserPrefs.saveLogin("13812345678", "t")
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("extra_login_success", true))
        idle()
        // The phone is masked to its first three and last four digits: 13812345678 becomes
        // 138****5678.
        assertEquals("138****5678 · 点此退出登录", screen.text(R.id.archive_login_state))
        assertEquals(screen.getString(R.string.login_success_toast), toast())
    }
}
