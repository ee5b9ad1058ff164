/*
 * Drives the medication reminder pieces against Robolectric's shadow AlarmManager and
 * NotificationManager. Alarms exist only for periods that some medicine uses and only while
 * reminders are enabled. The boot receiver re-arms them, and the receiver notifies only for
 * unchecked medicines in the period that fired. Helpers read the period extra back out of each
 * scheduled PendingIntent.
 */
package com.solnotro.carerecord.receiver

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.solnotro.carerecord.util.MedReminderPrefs
import com.solnotro.carerecord.util.MedReminderScheduler
import com.solnotro.carerecord.util.MedicineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MedReminderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    /**
     * Sorted, so comparisons do not depend on the order in which alarms were set.
     */
    private fun alarmPeriods() = alarms.scheduledAlarms.map {
        shadowOf(it.operation).savedIntent.getStringExtra(MedReminderReceiver.EXTRA_PERIOD)
    }.sorted()

    /**
     * Calls the receiver directly, as a fired alarm would, with only the period extra set.
     */
    private fun remind(period: String) =
        MedReminderReceiver().onReceive(app, Intent(app, MedReminderReceiver::class.java).putExtra(MedReminderReceiver.EXTRA_PERIOD, period))

    @Test
    fun alarmsOnlyForPeriodsWithMedicinesAndNoneWhenOff() {
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true, periodNight = true))
        MedReminderScheduler.rescheduleAll(app)
        // A medicine exists but reminders are still off, so no alarm is scheduled.
        assertEquals(emptyList<String>(), alarmPeriods())

        MedReminderPrefs.setEnabled(true)
        MedReminderPrefs.setTimeForPeriod("早晨", "07:30")
        MedReminderScheduler.rescheduleAll(app)
        // The medicine uses 早晨 and 睡前, so exactly those two periods get alarms and 午间 gets none.
        assertEquals(listOf("早晨", "睡前").sorted(), alarmPeriods())
        val morning = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra(MedReminderReceiver.EXTRA_PERIOD) == "早晨" }
        val at = java.util.Calendar.getInstance().apply { timeInMillis = morning.triggerAtTime }
        // The morning alarm lands on the configured 07:30 and lies in the future, whatever the
        // current time of day.
        assertEquals(7 to 30, at.get(java.util.Calendar.HOUR_OF_DAY) to at.get(java.util.Calendar.MINUTE))
        assertTrue(morning.triggerAtTime > System.currentTimeMillis())

        MedReminderPrefs.setEnabled(false)
        MedReminderScheduler.rescheduleAll(app)
        assertEquals(emptyList<String>(), alarmPeriods())
    }

    @Test
    fun bootReArmsWhenOn() {
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "二甲双胍", periodNoon = true))
        MedReminderPrefs.setEnabled(true)
        // The boot broadcast alone schedules the noon alarm, with no rescheduleAll call.
        MedReminderBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf("午间"), alarmPeriods())
    }

    @Test
    fun notifiesUncheckedMedicinesOnlyWhenOn() {
        val med = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true)
        MedicineStore.addMedicine(med)
        remind("早晨")
        // Reminders are off, so even a matching period posts nothing.
        assertEquals(0, notifications.allNotifications.size)

        MedReminderPrefs.setEnabled(true)
        // No medicine is taken at noon, so that period posts nothing.
        remind("午间")
        assertEquals(0, notifications.allNotifications.size)
        remind("早晨")
        val shown = notifications.allNotifications.single()
        assertEquals("早晨 用药提醒", shadowOf(shown).contentTitle)
        // The text is checked only for the digit 1, matching the one unchecked medicine.
        assertTrue(shadowOf(shown).contentText.toString().contains("1"))
        assertEquals("med_checkin_reminder", notifications.notificationChannels.single().id)

        // Clears earlier notifications so that the next size check sees only new ones.
        manager.cancelAll()
        // Checking the medicine in for the morning leaves nothing unchecked, so the next morning
        // reminder is silent.
        MedicineStore.toggleCheckin(med.id, "早晨")
        remind("早晨")
        assertEquals(0, notifications.allNotifications.size)
    }
}
