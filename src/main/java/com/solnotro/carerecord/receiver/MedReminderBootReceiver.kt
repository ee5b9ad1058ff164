/*
 * Listens for the boot-completed broadcast and, when reminders are enabled, asks the scheduler to
 * rebuild every medication reminder.
 */
package com.solnotro.carerecord.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.solnotro.carerecord.util.MedReminderPrefs
import com.solnotro.carerecord.util.MedReminderScheduler

/** 开机完成后按当前药品列表重新排用药提醒。 */
class MedReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!MedReminderPrefs.isEnabled()) return
        MedReminderScheduler.rescheduleAll(context.applicationContext)
    }
}
