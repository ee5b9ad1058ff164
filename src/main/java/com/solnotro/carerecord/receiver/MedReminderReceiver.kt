/*
 * Handles a reminder broadcast for one period, passed as the EXTRA_PERIOD string. It counts the
 * medicines in that period that have not been checked in, and if any remain it posts a
 * notification that opens MainActivity on the check-in tab. Either way it then calls
 * rescheduleAll, unless the extra is missing or reminders are disabled, in which case it does
 * nothing.
 */
package com.solnotro.carerecord.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.MainActivity
import com.solnotro.carerecord.ui.main.MedLedgerFragment
import com.solnotro.carerecord.util.MedReminderPrefs
import com.solnotro.carerecord.util.MedReminderScheduler
import com.solnotro.carerecord.util.MedicineStore

/** 某时段提醒：若该时段仍有未打卡药品则通知，并重新排提醒。 */
class MedReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A missing period ends the broadcast before any rescheduling happens.
        val period = intent?.getStringExtra(EXTRA_PERIOD) ?: return
        if (!MedReminderPrefs.isEnabled()) return
        val pending = pendingCountFor(period)
        // With nothing pending, no notification is shown, but the reminders are still rescheduled.
        if (pending <= 0) {
            MedReminderScheduler.rescheduleAll(context.applicationContext)
            return
        }
        // On Android O and later the channel must exist before notify; recreating it with the same
        // id does not make a duplicate.
        ensureChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a receiver context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_OPEN_CHECKIN_TAB, true)
        }
        val title = context.getString(R.string.med_reminder_notif_title, period)
        val body = context.getString(R.string.med_reminder_notif_body, pending)
        // The fixed request code with FLAG_UPDATE_CURRENT makes all periods share one
        // PendingIntent whose extras are refreshed each time.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tab_medication)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    9201,
                    open,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Keying the id on the period text gives each period its own notification, and a repeat
        // for the same period replaces the earlier one.
        nm.notify(period.hashCode(), notification)
        MedReminderScheduler.rescheduleAll(context.applicationContext)
    }

    /**
     * 当前时段下仍未打卡的药品数量。
     */
    private fun pendingCountFor(period: String): Int {
        // An unknown period name matches no medicine, so the count is 0.
        val inPeriod = MedicineStore.getMedicineList().filter { med ->
            when (period) {
                MedLedgerFragment.PERIOD_MORNING -> med.periodMorning
                MedLedgerFragment.PERIOD_NOON -> med.periodNoon
                MedLedgerFragment.PERIOD_EVENING -> med.periodEvening
                MedLedgerFragment.PERIOD_NIGHT -> med.periodNight
                else -> false
            }
        }
        // For example, three morning medicines with one already checked give 2.
        return inPeriod.count { med -> !MedicineStore.isPeriodChecked(med.id, period) }
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.med_reminder_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.med_reminder_channel_desc)
        }
        nm.createNotificationChannel(ch)
    }

    companion object {
        const val EXTRA_PERIOD = "extra_med_period"
        private const val CHANNEL_ID = "med_checkin_reminder"
    }
}
