/*
 * Runs the medication reminder settings screen, with an on/off switch and one time row per
 * reminder period. Turning the switch on passes three checks in order: medicines exist,
 * notification permission, exact-alarm permission. A failed check resets the switch and may open a
 * guide dialog or a system settings page. Two pending flags record an interrupted enable, so
 * onResume can finish it once the user comes back with the permission granted. Every enable or
 * disable writes MedReminderPrefs and then calls MedReminderScheduler.rescheduleAll.
 */
package com.solnotro.carerecord.ui.main.checkin

import android.Manifest
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.MedReminderPrefs
import com.solnotro.carerecord.util.MedReminderScheduler
import com.solnotro.carerecord.util.MedicineStore

/**
 * 吃药提醒设置：开关与各时段的提醒时间。
 *
 * 开关打开时需用户明确允许通知、精确闹钟等；缺权限会引导跳转系统设置，从系统返回后在
 * [onResume] 中自动完成之前未完成的开启流程。
 */
class MedReminderSettingsActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult ignores any other
         * code.
         */
        private const val REQ_NOTIFY = 4401
    }

    private lateinit var switchView: SwitchCompat
    private lateinit var rows: LinearLayout
    /**
     * Set the first time the guide dialog launches the system prompt. Once it is set and
     * shouldShowRequestPermissionRationale is false, the guide goes straight to settings. It is
     * not saved in savedInstanceState, so it starts false after recreation.
     */
    private var requestedNotifyOnce = false
    /** 系统返回后需继续尝试开启提醒（通知权限） */
    private var pendingEnableAfterNotify = false
    /** 系统返回后需继续尝试开启提醒（精确闹钟） */
    private var pendingEnableAfterExactAlarm = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_med_reminder_settings)
        switchView = findViewById(R.id.med_reminder_switch)
        rows = findViewById(R.id.med_reminder_time_rows)

        findViewById<View>(R.id.med_reminder_back).setOnClickListener { finish() }
        // The listener is attached before the initial state is applied, so the next call must go
        // through setSwitchChecked to avoid running the enable flow when the screen opens.
        bindSwitchRow()
        setSwitchChecked(MedReminderPrefs.isEnabled())
        bindTimeRows()
        // Must follow bindTimeRows, because it only styles rows that already exist.
        refreshTimeRowsEnabled()
    }

    override fun onResume() {
        super.onResume()
        maybeCompletePendingEnable()
    }

    /**
     * 从系统通知设置 / 精确闹钟设置返回本页时，若此前因权限未通过而中断了开启提醒，
     * 再次校验权限，全部满足则自动完成 [commitEnabled]，省去用户再点一次开关。
     */
    private fun maybeCompletePendingEnable() {
        // Neither flag set means no enable was interrupted, so a normal resume does nothing.
        if (!pendingEnableAfterNotify && !pendingEnableAfterExactAlarm) return
        // 只等待当前确实缺失且尚未确认的权限，已满足的不阻塞
        if (pendingEnableAfterNotify && !hasNotificationPermission()) return
        if (pendingEnableAfterExactAlarm && !canScheduleExactAlarms()) return

        // Flags are cleared before the retry because tryEnableReminders can set them again. For
        // example: only notify was pending, and the user returns with notifications granted but
        // exact alarms still missing. The exact-alarm check sets pendingEnableAfterExactAlarm
        // again without a dialog and returns false. The switch stays off, and a later resume with
        // the alarm granted completes the enable.
        pendingEnableAfterNotify = false
        pendingEnableAfterExactAlarm = false
        if (tryEnableReminders(showToasts = false, skipPermissionPrompts = true)) {
            commitEnabled(enabled = true, toast = true)
        } else {
            // Covers cases such as the medicine list having become empty while the user was in
            // settings.
            setSwitchChecked(false)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_NOTIFY) return
        // An empty grantResults gives null from firstOrNull and is treated as a denial.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            pendingEnableAfterNotify = false
            setSwitchChecked(false)
            // After a denial, a false rationale on API 33+ means the system will not prompt again,
            // so only the settings page can grant the permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                )
            ) {
                showOpenAppSettingsForNotificationDialog()
            } else {
                showNotifyDeniedDialog(canRetryInApp = true)
            }
            return
        }
        // 通知已授权：清理待开启标记并尝试开启
        pendingEnableAfterNotify = false
        // Prompts are allowed here, so a missing exact-alarm permission still shows its guide
        // dialog.
        if (tryEnableReminders(showToasts = false)) {
            commitEnabled(enabled = true, toast = true)
        } else {
            setSwitchChecked(false)
        }
    }

    private fun bindSwitchRow() {
        switchView.setOnCheckedChangeListener { _, isChecked -> onSwitchChecked(isChecked) }
        findViewById<View>(R.id.med_reminder_switch_label).setOnClickListener {
            // Setting isChecked directly fires the listener, so tapping the label behaves like
            // tapping the switch.
            switchView.isChecked = !switchView.isChecked
        }
    }

    private fun onSwitchChecked(isChecked: Boolean) {
        if (isChecked) {
            // Any dialog opened by the check stays up while the switch shows off; the pending
            // flags drive the later completion.
            if (!tryEnableReminders(showToasts = true)) {
                setSwitchChecked(false)
                return
            }
            commitEnabled(enabled = true, toast = true)
        } else {
            // Clearing both flags stops a later onResume from turning reminders back on after the
            // user chose off.
            pendingEnableAfterNotify = false
            pendingEnableAfterExactAlarm = false
            commitEnabled(enabled = false, toast = true)
        }
    }

    private fun setSwitchChecked(checked: Boolean) {
        // The listener is detached so this programmatic change does not re-enter onSwitchChecked.
        // It is then re-attached with the same handler that bindSwitchRow installs.
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = checked
        switchView.setOnCheckedChangeListener { _, isChecked -> onSwitchChecked(isChecked) }
    }

    private fun commitEnabled(enabled: Boolean, toast: Boolean) {
        setSwitchChecked(enabled)
        // Prefs are written before the reschedule and refresh; refreshTimeRowsEnabled reads
        // isEnabled, so the reverse order would style rows by the old state.
        MedReminderPrefs.setEnabled(enabled)
        MedReminderScheduler.rescheduleAll(applicationContext)
        refreshTimeRowsEnabled()
        if (toast) {
            Toast.makeText(
                this,
                if (enabled) R.string.med_reminder_enabled_toast else R.string.med_reminder_disabled_toast,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * 尝试开启提醒：按「无药 -> 通知权限 -> 精确闹钟」顺序校验，不满足时引导用户。
     *
     * @param showToasts          是否弹 Toast 提示（true=用户主动点开关时；false=从系统返回自动重试时）
     * @param skipPermissionPrompts 是否跳过「请求/引导」弹窗，避免在已写入 pending 后重复触发系统弹窗
     * @return true 表示条件全部满足可开启；false 表示条件不满足
     */
    private fun tryEnableReminders(showToasts: Boolean, skipPermissionPrompts: Boolean = false): Boolean {
        // 1) 没有药品时不开启提醒
        if (!MedicineStore.hasMedicines()) {
            // No pending flag is set here, so returning from settings never retries a failure
            // caused by having no medicines.
            if (showToasts) Toast.makeText(this, R.string.med_reminder_need_meds, Toast.LENGTH_LONG).show()
            return false
        }
        // 2) 通知授权（Android 13+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            // Unlike the exact-alarm branch, this skip path leaves pendingEnableAfterNotify
            // untouched.
            if (skipPermissionPrompts) return false
            showNotificationPermissionGuideDialog()
            return false
        }
        // 3) 精确闹钟授权（Android 12+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !canScheduleExactAlarms()) {
            // Set even when prompts are skipped, so each resume keeps retrying until the
            // exact-alarm permission is granted or the user turns the switch off.
            pendingEnableAfterExactAlarm = true
            if (!skipPermissionPrompts) showExactAlarmGuideDialog()
            return false
        }
        return true
    }

    /**
     * 通知未授权：弹窗说明用途，可直接请求系统授权或跳到系统设置。
     */
    private fun showNotificationPermissionGuideDialog() {
        // Raised when the dialog opens; the cancel button and back-dismiss clear it, while both
        // settings paths keep it.
        pendingEnableAfterNotify = true
        AlertDialog.Builder(this)
            .setTitle(R.string.med_reminder_dialog_notify_title)
            .setMessage(R.string.med_reminder_dialog_notify_message)
            .setPositiveButton(R.string.med_reminder_dialog_grant_now) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // 已请求过一次且系统不再弹窗（永久拒绝）时直接跳系统设置
                    if (requestedNotifyOnce &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.POST_NOTIFICATIONS,
                        )
                    ) {
                        openNotificationSettings()
                    } else {
                        requestedNotifyOnce = true
                        // The outcome arrives in onRequestPermissionsResult under REQ_NOTIFY.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            REQ_NOTIFY,
                        )
                    }
                }
            }
            .setNeutralButton(R.string.med_reminder_dialog_open_settings) { _, _ ->
                openNotificationSettings()
            }
            .setNegativeButton(R.string.med_reminder_dialog_cancel) { _, _ ->
                pendingEnableAfterNotify = false
                setSwitchChecked(false)
            }
            .setOnCancelListener {
                pendingEnableAfterNotify = false
                setSwitchChecked(false)
            }
            .show()
    }

    /**
     * The positive button asks again in-app on API 33+ when retry is allowed; otherwise it opens
     * notification settings, which raises the pending flag itself. Cancel only closes the dialog,
     * and the switch was already reset by the caller.
     */
    private fun showNotifyDeniedDialog(canRetryInApp: Boolean) {
        AlertDialog.Builder(this)
            .setTitle(R.string.med_reminder_dialog_notify_denied_title)
            .setMessage(
                if (canRetryInApp) R.string.med_reminder_dialog_notify_denied_retry
                else R.string.med_reminder_dialog_notify_denied_settings,
            )
            .setPositiveButton(
                if (canRetryInApp) R.string.med_reminder_dialog_grant_again
                else R.string.med_reminder_dialog_open_settings,
            ) { _, _ ->
                if (canRetryInApp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // requestedNotifyOnce is not updated on this path.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        REQ_NOTIFY,
                    )
                } else {
                    openNotificationSettings()
                }
            }
            .setNegativeButton(R.string.med_reminder_dialog_cancel, null)
            .show()
    }

    /**
     * Shown when the system will no longer prompt, so the only way forward is the app's settings
     * page.
     */
    private fun showOpenAppSettingsForNotificationDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.med_reminder_dialog_app_settings_title)
            .setMessage(R.string.med_reminder_dialog_app_settings_message)
            .setPositiveButton(R.string.med_reminder_dialog_open_settings) { _, _ ->
                pendingEnableAfterNotify = true
                openNotificationSettings()
            }
            .setNegativeButton(R.string.med_reminder_dialog_cancel, null)
            .show()
    }

    /**
     * 精确闹钟未授权：弹窗说明，通过 ACTION_REQUEST_SCHEDULE_EXACT_ALARM 直接打开专属授权页。
     */
    private fun showExactAlarmGuideDialog() {
        pendingEnableAfterExactAlarm = true
        AlertDialog.Builder(this)
            .setTitle(R.string.med_reminder_dialog_alarm_title)
            .setMessage(R.string.med_reminder_dialog_alarm_message)
            .setPositiveButton(R.string.med_reminder_dialog_open_alarm_settings) { _, _ ->
                openExactAlarmSettings()
            }
            .setNegativeButton(R.string.med_reminder_dialog_cancel) { _, _ ->
                pendingEnableAfterExactAlarm = false
                setSwitchChecked(false)
            }
            .setOnCancelListener {
                pendingEnableAfterExactAlarm = false
                setSwitchChecked(false)
            }
            .show()
    }

    private fun openNotificationSettings() {
        pendingEnableAfterNotify = true
        // The first choice is the app's notification page; the fallback is the general app details
        // page, which is used if the first intent cannot be started.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        if (!startFirstAvailable(listOf(intent, fallback))) {
            // Nothing could be opened, so the flag is dropped to keep onResume from waiting on a
            // page that never appeared.
            pendingEnableAfterNotify = false
            Toast.makeText(this, R.string.med_reminder_open_settings_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 系统的「精确闹钟」授权页：用户从该页返回会触发 [onResume]，
     * 此处需先登记 [pendingEnableAfterExactAlarm]，才能在返回时自动完成开启提醒流程。
     */
    private fun openExactAlarmSettings() {
        pendingEnableAfterExactAlarm = true
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            // The package URI points the request page at this app.
            data = Uri.parse("package:$packageName")
        }
        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        if (!startFirstAvailable(listOf(intent, fallback))) {
            pendingEnableAfterExactAlarm = false
            Toast.makeText(this, R.string.med_reminder_open_settings_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Tries the intents in list order and stops at the first one that starts. Only
     * ActivityNotFoundException moves on to the next intent; any other exception propagates.
     */
    private fun startFirstAvailable(intents: List<Intent>): Boolean {
        for (intent in intents) {
            try {
                startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
                continue
            }
        }
        return false
    }

    private fun hasNotificationPermission(): Boolean {
        // Before API 33 notifications need no runtime grant, so the check counts as passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun canScheduleExactAlarms(): Boolean {
        // Before API 31 exact alarms need no special access, and canScheduleExactAlarms does not
        // exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = getSystemService(AlarmManager::class.java)
        return am.canScheduleExactAlarms()
    }

    private fun refreshTimeRowsEnabled() {
        val on = MedReminderPrefs.isEnabled()
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            row.alpha = if (on) 1f else 0.55f
            // Only the row itself is disabled, so the time child keeps its click listener; that is
            // why openPicker checks isEnabled again and shows a toast instead.
            row.isEnabled = on
        }
    }

    private fun bindTimeRows() {
        // Clearing first avoids duplicate rows if this is called again.
        rows.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (period in MedReminderPrefs.allPeriods()) {
            val row = inflater.inflate(R.layout.item_med_reminder_time_row, rows, false)
            // The period string is both the visible label and the key for reading and writing its
            // time.
            row.findViewById<TextView>(R.id.med_reminder_period_label).text = period
            val time = row.findViewById<TextView>(R.id.med_reminder_time_value)
            time.text = MedReminderPrefs.timeForPeriod(period)
            val openPicker = {
                if (!MedReminderPrefs.isEnabled()) {
                    Toast.makeText(this, R.string.med_reminder_times_need_on, Toast.LENGTH_SHORT).show()
                } else {
                    showTimePicker(period, time)
                }
            }
            time.setOnClickListener { openPicker() }
            row.setOnClickListener { openPicker() }
            rows.addView(row)
        }
    }

    private fun showTimePicker(period: String, timeTv: TextView) {
        val cur = MedReminderPrefs.timeForPeriod(period).split(":")
        // A stored value that does not parse falls back to 08:00. For example, "7:30" gives 7 and
        // 30, while "7" gives 7 and 0.
        val hour = cur.getOrNull(0)?.toIntOrNull() ?: 8
        val minute = cur.getOrNull(1)?.toIntOrNull() ?: 0
        TimePickerDialog(
            this,
            { _, h, m ->
                val hhmm = String.format("%02d:%02d", h, m)
                // The new time is always saved, but alarms are rebuilt only while reminders are
                // on; otherwise the next enable picks the new time up.
                MedReminderPrefs.setTimeForPeriod(period, hhmm)
                timeTv.text = hhmm
                if (MedReminderPrefs.isEnabled()) {
                    MedReminderScheduler.rescheduleAll(applicationContext)
                    Toast.makeText(this, R.string.med_reminder_time_saved, Toast.LENGTH_SHORT).show()
                }
            },
            hour,
            minute,
            true,
        ).show()
    }
}
