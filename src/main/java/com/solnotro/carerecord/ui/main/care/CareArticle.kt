/*
 * Holds a fixed list of care tips in memory and picks one per calendar day, so every call on the
 * same day returns the same tip.
 */
package com.solnotro.carerecord.ui.main.care

import java.util.Calendar

data class CareArticle(val title: String, val desc: String, val content: String) {
    companion object {
        private val ARTICLES = listOf(
            CareArticle(
                "服药时间为什么要固定",
                "固定时间有助于减少漏服与重复服用。",
                "建议将早、中、晚药分放在药盒不同格中；\n改时间前先咨询医生；\n若外出，提前备好当日药袋并写在交接备注里。"
            ),
            CareArticle(
                "交接班要写清的三件事",
                "异常情况、未完成事项、下次注意点。",
                "1. 今日已完成的照护与仍有待办；\n2. 长者情绪与食欲变化；\n3. 夜间或明日需家属/医生跟进的事项。"
            ),
            CareArticle(
                "测血压前请静坐五分钟",
                "运动、饮茶后立即测量会偏高。",
                "袖带与心脏同高；连续测两次取平均；记录到体征页，便于医生查看趋势。"
            )
        )

        fun today(): CareArticle {
            // DAY_OF_YEAR runs 1 to 366 in the default time zone; with three articles, day 100
            // gives 100 % 3 = 1, the second entry.
            val idx = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % ARTICLES.size
            return ARTICLES[idx]
        }
    }
}
