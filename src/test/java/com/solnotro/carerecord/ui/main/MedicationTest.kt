/*
 * Drives the medication screens through Robolectric as a user would. It adds medicines and checks
 * them in, turns reminders on and off, and reads the compliance report, then compares the views,
 * toasts, dialogs and alarms with the stores behind them. Each test builds its own activity and
 * assumes MedicineStore and MedReminderPrefs start empty. The private extensions hide the
 * findViewById and shadow lookups so each test reads as a sequence of taps and checks.
 */
package com.solnotro.carerecord.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.solnotro.carerecord.R
import com.solnotro.carerecord.receiver.MedReminderReceiver
import com.solnotro.carerecord.ui.main.checkin.MedCheckinReportActivity
import com.solnotro.carerecord.ui.main.checkin.MedReminderSettingsActivity
import com.solnotro.carerecord.util.MedReminderPrefs
import com.solnotro.carerecord.util.MedicineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MedicationTest {

    /**
     * Application context, used to grant permissions and to reach the shadowed AlarmManager that
     * the settings screen schedules through.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.fill(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    /**
     * Idles the main looper after the click so work that the button handler posts has finished
     * before the next assertion.
     */
    private fun AlertDialog.press(which: Int) = getButton(which).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The cast throws ClassCastException if the newest dialog is not an appcompat AlertDialog,
     * such as the TimePickerDialog that the reminder test reads separately.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads appcompat's own title view; the !! fails the test if the dialog has no title.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Chips are passed as period ids; passing none leaves every period unselected, which the
     * refusal test relies on.
     */
    private fun addMedicine(screen: Activity, name: String, vararg chips: Int) {
        screen.tap(R.id.medication_btn_add)
        screen.fill(R.id.add_et_name, name)
        chips.forEach { screen.tap(it) }
        screen.tap(R.id.add_btn_save)
    }

    @Test
    fun medicinesAreAddedListedByPeriodAndCheckedIn() {
        // setup() and visible() attach the window so that clicks and visibility checks behave as
        // they would on screen.
        val screen = Robolectric.buildActivity(MedicationHostActivity::class.java).setup().visible().get()
        addMedicine(screen, "阿司匹林", R.id.add_chip_morning, R.id.add_chip_night)
        assertEquals(screen.getString(R.string.pill_toast_saved), toast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.medication_add_card).visibility)
        addMedicine(screen, "二甲双胍", R.id.add_chip_morning)

        // The medicine added second is listed first in the morning description.
        assertEquals("二甲双胍、阿司匹林", screen.text(R.id.medication_period_morning_desc))
        assertEquals("0/1", screen.text(R.id.medication_period_night_status))
        assertEquals(screen.getString(R.string.pill_period_empty), screen.text(R.id.medication_period_noon_desc))
        // Three doses are pending: the first medicine in the morning and at night (2) plus the
        // second in the morning (1).
        assertEquals("今日待服 3 次 · 已打卡 0 次", screen.text(R.id.medication_header_stats))

        // Tapping a period header expands its list; each child row is one medicine scheduled for
        // that period.
        screen.tap(R.id.medication_period_morning)
        val list = screen.findViewById<LinearLayout>(R.id.medication_period_morning_list)
        assertEquals(2, list.childCount)
        // Checking in one of the two morning medicines moves one dose from pending to checked,
        // giving "1/2" for the period and 2 pending / 1 checked overall.
        list.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.checkbox_check).visibility)
        assertEquals("1/2", screen.text(R.id.medication_period_morning_status))
        assertEquals("今日待服 2 次 · 已打卡 1 次", screen.text(R.id.medication_header_stats))

        list.getChildAt(1).performClick()
        screen.tap(R.id.medication_period_night)
        screen.findViewById<LinearLayout>(R.id.medication_period_night_list).getChildAt(0).performClick()
        // After both morning rows and the single night row are checked, the morning status shows
        // the completed text and its list collapses to GONE.
        assertEquals(screen.getString(R.string.pill_period_completed), screen.text(R.id.medication_period_morning_status))
        assertEquals(View.GONE, list.visibility)
        assertEquals(3, MedicineStore.getTodayCheckedCount())
    }

    @Test
    fun addIsRefusedWithoutNameOrPeriod() {
        val screen = Robolectric.buildActivity(MedicationHostActivity::class.java).setup().visible().get()
        // A name made only of spaces counts as missing, so the name check fires before the period
        // check.
        addMedicine(screen, "  ")
        assertEquals(screen.getString(R.string.pill_toast_name_required), toast())
        // A real name with no period chip tapped is refused with the period toast instead.
        addMedicine(screen, "阿司匹林")
        assertEquals(screen.getString(R.string.pill_toast_period_required), toast())
        // Neither attempt stored a medicine, and the add card stays open for another try.
        assertFalse(MedicineStore.hasMedicines())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.medication_add_card).visibility)
    }

    @Test
    fun remindersTurnOnAfterPermissionAndTimeChangeReArmsAlarm() {
        val controller = Robolectric.buildActivity(MedReminderSettingsActivity::class.java).setup().visible()
        val screen = controller.get()
        val switch = screen.findViewById<SwitchCompat>(R.id.med_reminder_switch)
        // With no medicines stored, the switch refuses to turn on and shows a toast.
        switch.performClick()
        assertEquals(screen.getString(R.string.med_reminder_need_meds), toast())
        assertFalse(switch.isChecked)

        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true))
        switch.performClick()
        // With a medicine present but no notification permission, the switch stays off and a
        // permission dialog opens instead.
        assertFalse(switch.isChecked)
        assertEquals(screen.getString(R.string.med_reminder_dialog_notify_title), alert().title())
        // The neutral button sends the user to the app's notification settings page.
        alert().press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(screen).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Pausing and resuming makes the screen look at the permissions again; now that both are
        // granted it turns reminders on by itself.
        controller.pause().resume()
        assertTrue(switch.isChecked && MedReminderPrefs.isEnabled())
        assertEquals(screen.getString(R.string.med_reminder_enabled_toast), toast())

        val rows = screen.findViewById<ViewGroup>(R.id.med_reminder_time_rows)
        // The first time row belongs to the morning period, which is why the stored time is read
        // back under that period afterwards.
        rows.getChildAt(0).findViewById<View>(R.id.med_reminder_time_value).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(6, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the picker may post its work, so the looper is idled before the stored time
        // and the label are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("06:45", MedReminderPrefs.timeForPeriod("早晨"))
        assertEquals("06:45", rows.getChildAt(0).findViewById<TextView>(R.id.med_reminder_time_value).text.toString())

        // single() asserts that exactly one alarm is armed after the change, so the earlier alarm
        // was replaced rather than added to.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals("早晨", shadowOf(alarm.operation).savedIntent.getStringExtra(MedReminderReceiver.EXTRA_PERIOD))
        // Only hour and minute are compared, because the trigger day depends on when the test
        // runs.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(6 to 45, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))

        // Turning the switch off clears the preference and cancels every scheduled alarm.
        switch.performClick()
        assertFalse(MedReminderPrefs.isEnabled())
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun reminderTimesNeedSwitchOnAndExactAlarmAccess() {
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Exact alarms are denied here while the notification permission is granted, so the
        // exact-alarm dialog is the one expected.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val screen = Robolectric.buildActivity(MedReminderSettingsActivity::class.java).setup().visible().get()
        // Time rows do not react while reminders are off; the toast explains why.
        screen.findViewById<ViewGroup>(R.id.med_reminder_time_rows).getChildAt(0).performClick()
        assertEquals(screen.getString(R.string.med_reminder_times_need_on), toast())

        val switch = screen.findViewById<SwitchCompat>(R.id.med_reminder_switch)
        // Tapping the label rather than the switch also tries to turn reminders on.
        screen.tap(R.id.med_reminder_switch_label)
        val dialog = alert()
        assertEquals(screen.getString(R.string.med_reminder_dialog_alarm_title), dialog.title())
        // Cancelling the exact-alarm dialog closes it and leaves reminders off both on screen and
        // in preferences.
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertFalse(switch.isChecked || MedReminderPrefs.isEnabled())
    }

    @Test
    fun reportShowsTodayCountsAverageAndChart() {
        // With no medicines the average shows a dash and the stat grid is hidden.
        val empty = Robolectric.buildActivity(MedCheckinReportActivity::class.java).setup().visible().get()
        assertEquals("—", empty.text(R.id.med_report_avg_value))
        assertEquals(View.GONE, empty.findViewById<View>(R.id.med_report_stat_grid).visibility)

        val a = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true, periodNight = true)
        MedicineStore.addMedicine(a)
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "二甲双胍", periodNoon = true))
        // Today has three scheduled doses (morning and night for the first medicine, noon for the
        // second) and one check-in, so the rate is 1/3, shown as 33%.
        MedicineStore.toggleCheckin(a.id, "早晨")
        val screen = Robolectric.buildActivity(MedCheckinReportActivity::class.java).setup().visible().get()
        assertEquals("33%", screen.text(R.id.med_report_avg_value))
        assertEquals("近 7 天平均完成率 · 今日 1/3", screen.text(R.id.med_report_avg_caption))
        val today = screen.findViewById<View>(R.id.med_report_tile_today)
        assertEquals("1 / 3", today.findViewById<TextView>(R.id.med_stat_tile_value).text.toString())

        val web = screen.findViewById<WebView>(R.id.med_report_webview)
        // Robolectric's WebView does not load the page, so onPageFinished is called by hand to
        // trigger the chart injection.
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/echarts_med_compliance.html")
        val js = shadowOf(web).lastEvaluatedJavascript
        // The injected call ends with today's point, whose rate of 33 matches the header.
        assertTrue(js, js.startsWith("javascript:renderChart([") && js.endsWith("\"rate\":33}])"))
        // The asset must define renderChart(points), so the injected call names a function that
        // exists in the page.
        assertTrue(screen.assets.open("echarts_med_compliance.html").bufferedReader().readText().contains("function renderChart(points)"))

        // The copy button puts a text summary on the clipboard, and that summary opens with the
        // same 33% average.
        screen.tap(R.id.med_report_copy)
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.toString().startsWith("近 7 天平均服药完成率：33%"))
    }
}
