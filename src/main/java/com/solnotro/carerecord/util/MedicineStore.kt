/*
 * The medicine list and the dose check-ins. Medicines are one Gson list in MMKVStore, newest first.
 * Check-ins are kept per date: each date key holds the "id|period" entries checked that day, so
 * earlier days stay countable and a new day starts with nothing checked.
 */
package com.solnotro.carerecord.util

import java.util.UUID

object MedicineStore {

    private const val KEY_MEDICINE_LIST = "medicine_list"
    private const val KEY_CHECKIN_PREFIX = "medicine_checkin_"

    data class MedicineItem(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val dosage: String = "",
        val periodMorning: Boolean = false,
        val periodNoon: Boolean = false,
        val periodEvening: Boolean = false,
        val periodNight: Boolean = false,
        val days: String = "",
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    ) {
        /** 已选时段，按 早晨 / 午间 / 晚间 / 睡前 的顺序。 */
        fun periods(): List<String> = listOfNotNull(
            "早晨".takeIf { periodMorning },
            "午间".takeIf { periodNoon },
            "晚间".takeIf { periodEvening },
            "睡前".takeIf { periodNight }
        )
    }

    fun getMedicineList(): List<MedicineItem> = MMKVStore.getList(KEY_MEDICINE_LIST)

    fun addMedicine(item: MedicineItem) {
        MMKVStore.putList(KEY_MEDICINE_LIST, listOf(item) + getMedicineList())
    }

    fun hasMedicines(): Boolean = getMedicineList().isNotEmpty()

    private fun checkinsOn(dateKey: String): List<String> = MMKVStore.getList(KEY_CHECKIN_PREFIX + dateKey)

    fun isPeriodCheckedOn(dateKey: String, id: String, period: String): Boolean =
        "$id|$period" in checkinsOn(dateKey)

    fun isPeriodChecked(id: String, period: String): Boolean =
        isPeriodCheckedOn(DateUtil.todayKey(), id, period)

    /** 切换今日某药某时段的打卡，返回切换后是否已打卡。 */
    fun toggleCheckin(id: String, period: String): Boolean {
        val key = DateUtil.todayKey()
        val entry = "$id|$period"
        val list = checkinsOn(key)
        val checked = entry !in list
        MMKVStore.putList(KEY_CHECKIN_PREFIX + key, if (checked) list + entry else list - entry)
        return checked
    }

    fun getTodayTotalCount(): Int = getMedicineList().sumOf { it.periods().size }

    fun getTodayCheckedCount(): Int =
        getMedicineList().sumOf { med -> med.periods().count { isPeriodChecked(med.id, it) } }

    fun isTodayAllChecked(): Boolean {
        val total = getTodayTotalCount()
        return total > 0 && getTodayCheckedCount() == total
    }
}
