/*
 * Medication reminder settings in MMKVStore: the on/off switch and one "HH:mm" time per period.
 */
package com.solnotro.carerecord.util

object MedReminderPrefs {

    private const val KEY_ENABLED = "med_reminder_enabled"
    private const val KEY_TIME_PREFIX = "med_reminder_time_"
    /**
     * linkedMapOf keeps insertion order, so allPeriods returns these four in order; the keys must
     * equal the strings MedicineItem.periods returns, since the scheduler matches on them.
     */
    private val DEFAULT_TIMES = linkedMapOf("早晨" to "08:00", "午间" to "12:00", "晚间" to "18:00", "睡前" to "21:00")

    /**
     * Reminders are off until setEnabled(true) is first stored.
     */
    fun isEnabled(): Boolean = MMKVStore.getBoolean(KEY_ENABLED)

    fun setEnabled(enabled: Boolean) {
        MMKVStore.putBoolean(KEY_ENABLED, enabled)
    }

    fun allPeriods(): List<String> = DEFAULT_TIMES.keys.toList()

    /**
     * Falls back from the stored time to the period's default, then to "08:00" for a period name
     * not in the map.
     */
    fun timeForPeriod(period: String): String =
        MMKVStore.getString(KEY_TIME_PREFIX + period) ?: DEFAULT_TIMES[period] ?: "08:00"

    fun setTimeForPeriod(period: String, hhmm: String) {
        // The text is stored as given; nextTime later reads any unparsable part as 0.
        MMKVStore.putString(KEY_TIME_PREFIX + period, hhmm)
    }
}
