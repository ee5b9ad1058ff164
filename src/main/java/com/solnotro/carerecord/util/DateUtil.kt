package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {

    /** 日期键，如 2026-12-23。 */
    fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    /** 中文日期，如 2026年12月23日。 */
    fun cnDate(): String = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())

    /** 中文星期，如 星期三。 */
    fun weekLabelCN(): String = SimpleDateFormat("EEEE", Locale.CHINA).format(Date())
}
