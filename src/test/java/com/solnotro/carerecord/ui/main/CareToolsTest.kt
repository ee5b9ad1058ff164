/*
 * Screen tests for the care tools: the handover summary, the daily care flow checklists,
 * appointment booking, and the companion and quick note bottom sheets, plus the lessons tab. The
 * sheets and the tab are hosted on MedicationHostActivity. Each test builds state through the real
 * stores, drives the views by id and then checks both the screen and the store. Date and time
 * pickers are answered by setting their values and pressing their positive button, and idle runs
 * whatever those clicks post to the main looper.
 */
package com.solnotro.carerecord.ui.main

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.care.CareArticleActivity
import com.solnotro.carerecord.ui.main.home.AppointmentActivity
import com.solnotro.carerecord.ui.main.home.CareFlowActivity
import com.solnotro.carerecord.ui.main.home.HandoverActivity
import com.solnotro.carerecord.ui.main.today.CompanionEntryBottomSheet
import com.solnotro.carerecord.ui.main.today.QuickCareNoteBottomSheet
import com.solnotro.carerecord.util.AdlCarePlanEngine
import com.solnotro.carerecord.util.AdlCarePlanStore
import com.solnotro.carerecord.util.AppointmentStore
import com.solnotro.carerecord.util.CareFlowStore
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.LessonStore
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.ObservationStore
import com.solnotro.carerecord.util.ScheduleStore
import com.solnotro.carerecord.util.SeedStore
import com.solnotro.carerecord.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CareToolsTest {

    private inline fun <reified A : Activity> open(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().visible().get()

    /** A plain screen of the app to hold sheets and the lessons tab. */
    private fun host(): AppCompatActivity = open<MedicationHostActivity>()

    /**
     * Runs tasks posted to the main looper so that dismissals, follow-up dialogs and fragment
     * results land before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun handoverShowsTheCareSummaryOrAHintAndCopies() {
        val empty = open<HandoverActivity>()
        // With no assessment saved, the handover shows its empty hint instead of the card.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.handover_empty).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.handover_card).visibility)

        // Default scores with bathing set to 0 go through the engine to build and save an
        // assessment and care plan; the first item is then checked off.
        val scores = AdlCarePlanEngine.defaultScores() + ("bathing" to 0)
        val total = AdlCarePlanEngine.computeTotalScore(scores)
        val record = AdlCarePlanEngine.AdlAssessmentRecord(scores = scores, totalScore = total, level = AdlCarePlanEngine.computeDependencyLevel(total))
        AdlCarePlanStore.saveAssessmentAndPlan(record, AdlCarePlanEngine.generateCareItems(scores))
        val items = AdlCarePlanStore.getPrescriptionItems()
        AdlCarePlanStore.toggleCareItem(items.first().id)

        val screen = open<HandoverActivity>()
        // The screen must show exactly what the engine builds from the latest assessment, all
        // items and the one checked id.
        val expected = AdlCarePlanEngine.buildCareSummaryText(AdlCarePlanStore.getLatestAssessment()!!, items, setOf(items.first().id))
        assertEquals(expected, screen.text(R.id.handover_text))
        // One item is checked, so progress reads 1 out of the item count.
        assertTrue(expected.contains("今日执行进度：1/${items.size} 项"))
        screen.tap(R.id.handover_btn_copy)
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(expected, clip.getItemAt(0).text.toString())
    }

    @Test
    fun careFlowStepsAreCheckedAndCountedForToday() {
        val screen = open<CareFlowActivity>()
        val card = screen.findViewById<LinearLayout>(R.id.care_flow_list).getChildAt(0)
        assertEquals("晨间照护", card.findViewById<TextView>(R.id.care_flow_title).text.toString())
        // Tapping the toggle shows the steps and switches its label to the collapse text.
        card.findViewById<View>(R.id.care_flow_toggle).performClick()
        val steps = card.findViewById<LinearLayout>(R.id.care_flow_steps)
        assertEquals(View.VISIBLE, steps.visibility)
        assertEquals(screen.getString(R.string.care_flow_collapse), card.findViewById<TextView>(R.id.care_flow_toggle).text.toString())
        // Checking steps 1 and 3 of 4 shows 2/4 and stores 2 under today's key for morning.
        steps.getChildAt(0).performClick()
        steps.getChildAt(2).performClick()
        assertEquals("今日已完成 2/4 步", card.findViewById<TextView>(R.id.care_flow_progress).text.toString())
        assertEquals(2, CareFlowStore.getLast7DaysCheckedCount("morning")[DateUtil.todayKey()])

        // Unchecking step 3 is persisted, so a freshly opened screen shows only step 1 checked.
        steps.getChildAt(2).performClick()
        val again = open<CareFlowActivity>().findViewById<LinearLayout>(R.id.care_flow_list).getChildAt(0)
            .findViewById<LinearLayout>(R.id.care_flow_steps)
        assertEquals(listOf(true, false, false, false), (0 until 4).map { (again.getChildAt(it) as CheckBox).isChecked })
    }

    /**
     * Picks the given day in January 2027 (month 0 in the date picker) at hour:30, pressing OK on
     * the date dialog and then on the time dialog that follows it.
     */
    private fun pickTime(screen: Activity, day: Int, hour: Int) {
        screen.tap(R.id.appt_btn_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 0, day) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test
    fun appointmentsNeedTimeAndHospitalAndCanBeDeleted() {
        val screen = open<AppointmentActivity>()
        screen.findViewById<EditText>(R.id.appt_et_hospital).setText("市一院")
        // Adding without a time is refused with appt_need_time; next, a hospital of only a space
        // counts as missing, and the store stays empty.
        screen.tap(R.id.appt_btn_add)
        assertEquals(screen.getString(R.string.appt_need_time), toast())
        pickTime(screen, 20, 9)
        screen.findViewById<EditText>(R.id.appt_et_hospital).setText(" ")
        screen.tap(R.id.appt_btn_add)
        assertEquals(screen.getString(R.string.appt_need_hospital), toast())
        assertTrue(AppointmentStore.getAll().isEmpty())

        screen.findViewById<EditText>(R.id.appt_et_hospital).setText("市一院")
        screen.findViewById<EditText>(R.id.appt_et_department).setText("心内科")
        screen.tap(R.id.appt_btn_add)
        pickTime(screen, 5, 14)
        screen.findViewById<EditText>(R.id.appt_et_hospital).setText("中医院")
        screen.tap(R.id.appt_btn_add)

        val list = screen.findViewById<ViewGroup>(R.id.appt_list)
        // Rows are ordered by time, not by insertion: the 5 January 14:30 entry, added second,
        // comes first.
        assertEquals(listOf("2027-01-05 14:30", "2027-01-20 09:30"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.appt_item_time).text.toString() })
        // The place line joins hospital and department with " · ".
        assertEquals("市一院 · 心内科", list.getChildAt(1).findViewById<TextView>(R.id.appt_item_place).text.toString())
        // Deleting row 0 removes the 中医院 appointment from both the store and the list.
        list.getChildAt(0).findViewById<View>(R.id.appt_item_delete).performClick()
        assertEquals(listOf("市一院"), AppointmentStore.getAll().map { it.hospital })
        assertEquals(1, list.childCount)
    }

    @Test
    fun companionEntryNeedsANameThenSavesAndReports() {
        val screen = host()
        var results = 0
        // Counts the fragment results the sheet sends under companion_entry_result.
        screen.supportFragmentManager.setFragmentResultListener("companion_entry_result", screen) { _, _ -> results++ }
        CompanionEntryBottomSheet.show(screen.supportFragmentManager); idle()
        val sheet = ShadowDialog.getLatestDialog()
        // Saving without a name toasts and keeps the sheet open with nothing stored.
        sheet.tap(R.id.companion_btn_save)
        assertEquals(screen.getString(R.string.companion_name_required), toast())
        assertTrue(sheet.isShowing && ScheduleStore.getTodaySchedules().isEmpty())

        sheet.findViewById<EditText>(R.id.companion_et_name).setText("李阿姨")
        // The night shift button sets the shift to 夜班; saving stores today's schedule, sends one
        // result and dismisses the sheet.
        sheet.tap(R.id.companion_shift_night)
        sheet.tap(R.id.companion_btn_save); idle()
        val saved = ScheduleStore.getTodaySchedules().single()
        assertEquals("李阿姨" to "夜班", saved.caregiverName to saved.shift)
        assertEquals(1, results)
        assertFalse(sheet.isShowing)
    }

    @Test
    fun quickNoteStoresStampWaterAndNote() {
        val screen = host()
        var results = 0
        screen.supportFragmentManager.setFragmentResultListener("quick_care_note_result", screen) { _, _ -> results++ }
        QuickCareNoteBottomSheet.show(screen.supportFragmentManager); idle()
        val sheet = ShadowDialog.getLatestDialog()
        val stamps = sheet.findViewById<RecyclerView>(R.id.quick_note_stamps)
        // The RecyclerView is measured and laid out by hand so child 1 exists to click; that child
        // is the CALM stamp.
        stamps.measure(0, 0); stamps.layout(0, 0, 600, 600)
        stamps.getChildAt(1).performClick()
        assertEquals(MoodStampStore.Stamp.CALM, MoodStampStore.today())
        // One tap on the water button adds 200 ml to today's total and updates the label.
        sheet.tap(R.id.quick_note_btn_water)
        assertEquals("今日饮水 200 ml", sheet.findViewById<TextView>(R.id.quick_note_water).text.toString())
        assertEquals(200, WaterIntakeStore.getTodayWaterMl())
        sheet.findViewById<EditText>(R.id.quick_note_et).setText("午睡一小时")
        sheet.tap(R.id.quick_note_btn_save); idle()
        val note = ObservationStore.getAll().single()
        // Saving records the note with the chosen stamp's label, 平静, as its mood, and sends one
        // result.
        assertEquals("午睡一小时" to "平静", note.note to note.mood)
        assertEquals(1, results)
    }

    @Test
    fun lessonsTabFiltersFavouritesAndOpensArticles() {
        // Seeds the lessons from assets so the tab has content.
        SeedStore.seedAllIfNeeded(org.robolectric.RuntimeEnvironment.getApplication())
        val screen = host()
        // commitNow puts the lessons fragment into the host's container at once, so its views can
        // be read right away.
        screen.supportFragmentManager.beginTransaction().replace(R.id.host_container, GuidelinesFragment()).commitNow()
        val chips = screen.findViewById<ViewGroup>(R.id.guide_chips)
        val chipTexts = (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() }
        // The chips are the all category, each lesson category, and then favourites last.
        assertEquals(listOf(LessonStore.ALL_CATEGORY) + LessonStore.categories() + "我的收藏", chipTexts)
        val lessons = screen.findViewById<ViewGroup>(R.id.guide_lessons)
        assertEquals(LessonStore.getAll().size, lessons.childCount)

        val category = LessonStore.categories().last()
        // Choosing the last category shows only its lessons and selects that chip.
        chips.getChildAt(chipTexts.indexOf(category)).performClick()
        val inCategory = LessonStore.byCategory(category)
        assertEquals(inCategory.size, lessons.childCount)
        assertTrue(chips.getChildAt(chipTexts.indexOf(category)).isSelected)
        // Favouriting the first lesson in that category makes it the only favourite.
        lessons.getChildAt(0).findViewById<View>(R.id.lesson_fav).performClick()
        assertEquals(listOf(inCategory.first().id), LessonStore.favorites().map { it.id })

        // The last chip is favourites, which shows that one lesson; tapping the lesson starts
        // CareArticleActivity with its title.
        chips.getChildAt(chipTexts.size - 1).performClick()
        assertEquals(1, lessons.childCount)
        lessons.getChildAt(0).performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(inCategory.first().title, opened.getStringExtra(CareArticleActivity.EXTRA_TITLE))
        val article = open<CareArticleActivity>(opened)
        // The article body is the lesson's block texts joined by blank lines.
        assertEquals(inCategory.first().blocks.joinToString("\n\n") { it.text }, article.text(R.id.article_content))

        // Unfavouriting while the favourites chip is selected empties the list and shows the empty
        // hint.
        lessons.getChildAt(0).findViewById<View>(R.id.lesson_fav).performClick()
        assertEquals(0, lessons.childCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.guide_empty).visibility)
    }
}
