/*
 * Keeps at most one mood stamp per day in MMKVStore as two strings, the date key and the stamp
 * key. today() returns a stamp only when the stored date equals DateUtil.todayKey(), so an earlier
 * day's stamp reads as none without being cleared. setToday overwrites both values, clearToday
 * removes both, and hasToday builds on today().
 */
package com.solnotro.carerecord.util

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.solnotro.carerecord.R

/**
 * 心情印章状态持久化
 * 记录今日是否盖章、印章类型、历史盖章情况
 */
object MoodStampStore {

    private const val KEY_STAMP_KEY = "mood_stamp_key"
    private const val KEY_STAMP_DATE = "mood_stamp_date"

    enum class Stamp(
        val key: String,
        @DrawableRes val iconRes: Int,
        @ColorRes val colorRes: Int,
        @DrawableRes val bgRes: Int,
        @StringRes val labelRes: Int
    ) {
        SUNNY("sunny", R.drawable.stamp_sunny, R.color.stamp_sunny_bg, R.drawable.bg_stamp_sunny, R.string.stamp_sunny),
        CALM("calm", R.drawable.stamp_calm, R.color.stamp_calm_bg, R.drawable.bg_stamp_calm, R.string.stamp_calm),
        TEA("tea", R.drawable.stamp_tea, R.color.stamp_tea_bg, R.drawable.bg_stamp_tea, R.string.stamp_tea),
        WALK("walk", R.drawable.stamp_walk, R.color.stamp_walk_bg, R.drawable.bg_stamp_walk, R.string.stamp_walk),
        WARM("warm", R.drawable.stamp_warm, R.color.stamp_warm_bg, R.drawable.bg_stamp_warm, R.string.stamp_warm),
        SMILE("smile", R.drawable.stamp_smile, R.color.stamp_smile_bg, R.drawable.bg_stamp_smile, R.string.stamp_smile);

        companion object {
            /**
             * A null or unknown key gives null, so a stored key with no matching enum entry reads
             * as no stamp.
             */
            fun from(key: String?): Stamp? = values().find { it.key == key }
        }
    }

    fun today(): Stamp? {
        val storedDate = MMKVStore.getString(KEY_STAMP_DATE)
        val currentDate = DateUtil.todayKey()
        if (storedDate != currentDate) return null
        val key = MMKVStore.getString(KEY_STAMP_KEY)
        return Stamp.from(key)
    }

    fun setToday(stamp: Stamp) {
        MMKVStore.putString(KEY_STAMP_DATE, DateUtil.todayKey())
        MMKVStore.putString(KEY_STAMP_KEY, stamp.key)
    }

    fun clearToday() {
        MMKVStore.remove(KEY_STAMP_KEY)
        MMKVStore.remove(KEY_STAMP_DATE)
    }

    fun hasToday(): Boolean = today() != null

    /** 有历史记录的印章种类数 */
    fun stampHistoryCount(): Int {
        // 逐个检查每种印章的 mood_stamp_hist_ 记录是否存在
        var count = 0
        for (stamp in Stamp.values()) {
            // Only the six enum keys are checked, so the count is the number of stamp kinds with a
            // history entry, from 0 to 6, not the number of stamped days.
            if (MMKVStore.contains("mood_stamp_hist_${stamp.key}")) count++
        }
        return count
    }
}
