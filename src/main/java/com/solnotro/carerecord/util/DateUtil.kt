/*
 * Turns the device clock into "yyyy-MM-dd" date keys and Chinese date labels. keyOf formats any
 * instant, keyDaysAgo steps back whole calendar days from now, and last7DayKeys builds the
 * seven-day window that per-day statistics are keyed by.
 */
package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Every function reads the clock and the default time zone when it is called, so two calls made
 * either side of midnight return different keys.
 */
object DateUtil {

    /** 日期键，如 2026-12-23。 */
    fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    /** 中文日期，如 2026年12月23日。 */
    fun cnDate(): String = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())

    /** 中文星期，如 星期三。 */
    fun weekLabelCN(): String = SimpleDateFormat("EEEE", Locale.CHINA).format(Date())

    /** 某时刻所在日的日期键。 */
    fun keyOf(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis))

    /** daysAgo 天前的日期键，0 为今天。 */
    fun keyDaysAgo(daysAgo: Int): String =
        keyOf(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.timeInMillis)

    /** 近 7 日的日期键，最早的在前。 */
    fun last7DayKeys(): List<String> = (6 downTo 0).map { keyDaysAgo(it) }
}
