/*
 * Water intake in millilitres, one total per day under that day's date key in MMKVStore.
 */
package com.solnotro.carerecord.util

object WaterIntakeStore {

    private const val KEY_WATER_PREFIX = "water_ml_"

    fun getTodayWaterMl(): Int = MMKVStore.getString(KEY_WATER_PREFIX + DateUtil.todayKey())?.toIntOrNull() ?: 0

    fun addWater(ml: Int) {
        MMKVStore.putString(KEY_WATER_PREFIX + DateUtil.todayKey(), (getTodayWaterMl() + ml).toString())
    }
}
