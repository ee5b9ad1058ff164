/*
 * Arms the medication reminders: one alarm per period, a broadcast to MedReminderReceiver with the
 * period in EXTRA_PERIOD. rescheduleAll cancels all four, then, when reminders are on, sets each
 * period that has medicines at its next time; exact where the app may, inexact otherwise.
 */
package com.solnotro.carerecord.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.solnotro.carerecord.receiver.MedReminderReceiver
import java.util.Calendar

object MedReminderScheduler {

    private const val REQUEST_CODE_BASE = 9300

    fun rescheduleAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val medicines = MedicineStore.getMedicineList()
        MedReminderPrefs.allPeriods().forEachIndexed { index, period ->
            val intent = Intent(context, MedReminderReceiver::class.java)
                .putExtra(MedReminderReceiver.EXTRA_PERIOD, period)
            val pending = PendingIntent.getBroadcast(
                context, REQUEST_CODE_BASE + index, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            am.cancel(pending)
            if (!MedReminderPrefs.isEnabled() || medicines.none { period in it.periods() }) return@forEachIndexed
            val at = nextTime(MedReminderPrefs.timeForPeriod(period))
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        }
    }

    /** 下一次到达 HH:mm 的时刻；今天已过则为明天。 */
    private fun nextTime(hhmm: String): Long {
        val parts = hhmm.split(":").map { it.toIntOrNull() ?: 0 }
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, parts.getOrElse(0) { 0 })
        cal.set(Calendar.MINUTE, parts.getOrElse(1) { 0 })
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
}
