/*
 * Meal, pain and sleep records, one Gson list each in MMKVStore, newest first. getRecentRecords
 * merges the three into display rows.
 */
package com.solnotro.carerecord.util

import java.util.UUID

object DietStore {

    /**
     * Each record type has its own key and list; none of the add functions touches another type's
     * list.
     */
    private const val KEY_DIET_LIST = "diet_record_list"
    private const val KEY_PAIN_LIST = "pain_record_list"
    private const val KEY_SLEEP_LIST = "sleep_record_list"

    /**
     * waterMl of 0 stands for no water recorded and is left out of the recent-row subtitle.
     */
    data class DietRecord(
        val id: String = UUID.randomUUID().toString(),
        val mealType: String,
        val appetite: String,
        val content: String = "",
        val waterMl: Int = 0,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * level is shown as "n/10"; nothing here bounds it to 0..10.
     */
    data class PainRecord(
        val id: String = UUID.randomUUID().toString(),
        val level: Int,
        val part: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class SleepRecord(
        val id: String = UUID.randomUUID().toString(),
        val quality: String,
        val hours: Float,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * A display row only; createdAt is kept so rows from the three lists can be ordered together.
     */
    data class RecentRecord(val title: String, val subtitle: String, val createdAt: Long)

    fun getAllDietRecords(): List<DietRecord> = MMKVStore.getList(KEY_DIET_LIST)
    fun getAllPainRecords(): List<PainRecord> = MMKVStore.getList(KEY_PAIN_LIST)
    fun getAllSleepRecords(): List<SleepRecord> = MMKVStore.getList(KEY_SLEEP_LIST)

    /**
     * Each add reads the whole list, prepends the new record and writes it all back, which keeps
     * every list newest first.
     */
    fun addDietRecord(record: DietRecord) = MMKVStore.putList(KEY_DIET_LIST, listOf(record) + getAllDietRecords())
    fun addPainRecord(record: PainRecord) = MMKVStore.putList(KEY_PAIN_LIST, listOf(record) + getAllPainRecords())
    fun addSleepRecord(record: SleepRecord) = MMKVStore.putList(KEY_SLEEP_LIST, listOf(record) + getAllSleepRecords())

    /**
     * take needs a non-negative limit: 0 returns an empty list and a negative value throws
     * IllegalArgumentException.
     */
    fun getRecentRecords(limit: Int): List<RecentRecord> {
        val diet = getAllDietRecords().map {
            // Blank parts are dropped before joining, so no stray separators appear: appetite "好",
            // content "" and water 200 give "食欲好 · 饮水 200ml".
            RecentRecord("饮食 · ${it.mealType}", listOf("食欲${it.appetite}", it.content, if (it.waterMl > 0) "饮水 ${it.waterMl}ml" else "")
                .filter { s -> s.isNotBlank() }.joinToString(" · "), it.createdAt)
        }
        val pain = getAllPainRecords().map { RecentRecord("疼痛 · ${it.part}", "${it.level}/10 级", it.createdAt) }
        /**
         * hours prints with Float.toString, so 8f shows as "8.0 小时".
         */
        val sleep = getAllSleepRecords().map { RecentRecord("睡眠 · ${it.quality}", "${it.hours} 小时", it.createdAt) }
        /**
         * Each source list is ordered only within its own type, so the merge re-sorts; the sort is
         * stable, so equal times keep the diet, pain, sleep order.
         */
        return (diet + pain + sleep).sortedByDescending { it.createdAt }.take(limit)
    }
}
