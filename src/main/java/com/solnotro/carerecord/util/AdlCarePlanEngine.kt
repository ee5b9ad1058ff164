/*
 * Turns ten Barthel self-care item scores into a total, a dependency level, a timed care
 * checklist, a comparison with an earlier assessment, a receipt id and a text summary. Callers
 * usually start from defaultScores, change item scores by question id, then pass the map to
 * computeTotalScore and computeDependencyLevel to build an AdlAssessmentRecord, and to
 * generateCareItems for the checklist. Every function that reads a score map falls back to a
 * question's defaultScore for a missing id, so an incomplete map counts the missing items at full
 * marks. The question ids in QUESTIONS are the keys that every score map and every sourceItemId
 * refer to.
 */
package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * ADL (Activities of Daily Living) Barthel 指数评定与护理定制引擎。
 * 支持：
 * 1. ADL Barthel评分（0-100分，10项自理能力项评定）
 * 2. 长者失能等级自动判定（重度/中度/轻度/无需依赖）
 * 3. 依据评分自动生成定制化分时段护理清单
 * 4. 归档回执ID生成
 * 5. 分析前后评估评分增减
 */
object AdlCarePlanEngine {

    /** 同步状态：待同步 */
    const val SYNC_PENDING = "PENDING"

    /** 同步状态：已同步 */
    const val SYNC_SYNCED = "SYNCED"

    /** 护理时段枚举 */
    enum class CarePeriod(val key: String, val label: String) {
        /**
         * Declaration order matters: buildCareSummaryText walks values() in this order, so the
         * summary sections always appear morning, daytime, evening, night.
         */
        MORNING("MORNING", "晨间"),
        DAYTIME("DAYTIME", "午间"),
        EVENING("EVENING", "晚间"),
        NIGHT("NIGHT", "睡前");

        companion object {
            /**
             * A null or unrecognised key does not throw; it quietly maps to MORNING.
             */
            fun fromKey(key: String?): CarePeriod = values().find { it.key == key } ?: MORNING
        }
    }

    /** 失能判定等级 */
    enum class DependencyLevel(val label: String, val summaryHint: String) {
        INDEPENDENT("无需依赖", "生活基本自理，保持日常规律作息与适度活动"),
        MILD("轻度依赖", "部分环节需旁人协助，重点关注防滑与疲劳节奏"),
        MODERATE("中度依赖", "多项日常起居需专人协助，请按分时段护理单逐项核对"),
        SEVERE("重度依赖", "日常起居高度依赖照护，请加强进食防呛、翻身与二便护理");

        companion object {
            /**
             * Matches the enum constant name, such as "SEVERE", not the Chinese label; a null or
             * unknown name falls back to MILD.
             */
            fun fromName(name: String?): DependencyLevel = values().find { it.name == name } ?: MILD
        }
    }

    /** ADL评定选项 */
    data class AdlOption(
        val score: Int,
        val label: String,
        val desc: String
    )

    /** ADL评定问题 */
    data class AdlQuestion(
        val id: String,
        val title: String,
        val prompt: String,
        val maxScore: Int,
        val options: List<AdlOption>,
        val defaultScore: Int
    )

    /** ADL评定本地记录 */
    data class AdlAssessmentRecord(
        val id: String = UUID.randomUUID().toString(),
        val scores: Map<String, Int>,
        val totalScore: Int,
        val level: DependencyLevel,
        val createdAt: Long = System.currentTimeMillis(),
        val syncState: String = SYNC_PENDING,
        val syncReceiptId: String = "",
        val syncTime: Long = 0L
    )

    /** 护理清单定制项 */
    data class CustomCareItem(
        val id: String = UUID.randomUUID().toString(),
        val period: CarePeriod,
        val title: String,
        val detail: String,
        val sourceItemId: String = "",
        val isCustomAdded: Boolean = false
    )

    /** ADL评定对比结果 */
    data class AssessmentComparison(
        val currentScore: Int,
        val previousScore: Int?,
        val delta: Int,
        val improvedItems: List<String>,
        val declinedItems: List<String>
    )

    /** 十项 ADL 评定表清单（Barthel 标准，满分100） */
    val QUESTIONS: List<AdlQuestion> = listOf(
        AdlQuestion(
            id = "feeding",
            title = "进食",
            prompt = "长辈日常进食与夹菜喝水的情况如何？",
            maxScore = 10,
            options = listOf(
                AdlOption(10, "10 分 · 完全自理", "可独立使用餐具完成进食，不呛咳"),
                AdlOption(5, "5 分 · 需部分协助", "需帮忙夹菜、切碎食物或端碗协助"),
                AdlOption(0, "0 分 · 完全依赖", "需他人喂食或鼻饲照护")
            ),
            defaultScore = 10
        ),
        AdlQuestion(
            id = "bathing",
            title = "洗澡",
            prompt = "长辈在浴室洗浴时的独立程度如何？",
            maxScore = 5,
            options = listOf(
                AdlOption(5, "5 分 · 独立洗浴", "可独自完成进出浴室与全身清洗"),
                AdlOption(0, "0 分 · 需协助洗浴", "需陪护协助擦浴、调节水温或防滑搀扶")
            ),
            defaultScore = 5
        ),
        AdlQuestion(
            id = "grooming",
            title = "修饰",
            prompt = "洗脸、刷牙、梳头、修剪指胡等个人修饰能否自理？",
            maxScore = 5,
            options = listOf(
                AdlOption(5, "5 分 · 独立修饰", "可独立洗脸、刷牙、梳头及整理仪容"),
                AdlOption(0, "0 分 · 需协助修饰", "需照护者协助完成洗漱或口腔清洁")
            ),
            defaultScore = 5
        ),
        AdlQuestion(
            id = "dressing",
            title = "穿衣",
            prompt = "日常穿脱上衣、裤子、鞋袜及系扣子的情况？",
            maxScore = 10,
            options = listOf(
                AdlOption(10, "10 分 · 完全自理", "可独立完成穿脱衣物与鞋袜"),
                AdlOption(5, "5 分 · 需部分协助", "能穿部分衣物，系扣、穿袜等需人帮忙"),
                AdlOption(0, "0 分 · 完全依赖", "穿脱全套衣物均需他人完成")
            ),
            defaultScore = 10
        ),
        AdlQuestion(
            id = "bowel",
            title = "控制大便",
            prompt = "过去一周内大便控制情况如何？",
            maxScore = 10,
            options = listOf(
                AdlOption(10, "10 分 · 正常控制", "可自主控制排便，无失禁"),
                AdlOption(5, "5 分 · 偶有失禁", "每周偶发失禁或需使用开塞露协助"),
                AdlOption(0, "0 分 · 经常失禁", "排便难以控制，需专人护理")
            ),
            defaultScore = 10
        ),
        AdlQuestion(
            id = "bladder",
            title = "控制小便",
            prompt = "过去一周内小便控制情况如何？",
            maxScore = 10,
            options = listOf(
                AdlOption(10, "10 分 · 正常控制", "昼夜均可自主控制排尿"),
                AdlOption(5, "5 分 · 偶有漏尿", "夜间或咳嗽时偶发漏尿，需定时提醒"),
                AdlOption(0, "0 分 · 失禁或导尿", "无法自主控制或需护理尿管")
            ),
            defaultScore = 10
        ),
        AdlQuestion(
            id = "toilet",
            title = "如厕",
            prompt = "使用马桶坐起、脱穿裤子及便后清洁的能力？",
            maxScore = 10,
            options = listOf(
                AdlOption(10, "10 分 · 独立如厕", "可自行进出厕所并完成清洁与整理"),
                AdlOption(5, "5 分 · 需部分协助", "上下马桶或整理衣物时需扶手或他人搀扶"),
                AdlOption(0, "0 分 · 完全依赖", "需他人抱扶或使用床上便盆")
            ),
            defaultScore = 10
        ),
        AdlQuestion(
            id = "transfer",
            title = "床椅转移",
            prompt = "从床边坐起并转移到椅子或轮椅上的能力？",
            maxScore = 15,
            options = listOf(
                AdlOption(15, "15 分 · 独立完成", "可独自平稳完成床与椅之间的转移"),
                AdlOption(10, "10 分 · 轻度协助", "需口头提醒或少量搀扶维持平衡"),
                AdlOption(5, "5 分 · 较大协助", "需一人较多托扶才能坐起转移"),
                AdlOption(0, "0 分 · 完全依赖", "无法自行坐起，需二人抱扶或器械辅助")
            ),
            defaultScore = 15
        ),
        AdlQuestion(
            id = "mobility",
            title = "平地行走",
            prompt = "室内或平地步行 45 米左右的能力？",
            maxScore = 15,
            options = listOf(
                AdlOption(15, "15 分 · 独立步行", "不需他人搀扶可平稳行走 45 米以上"),
                AdlOption(10, "10 分 · 需搀扶或拐杖", "需一人轻扶或使用助行器行走 45 米"),
                AdlOption(5, "5 分 · 轮椅代步", "不能步行，但可自行操控轮椅移动"),
                AdlOption(0, "0 分 · 无法移动", "卧床为主或完全由他人推轮椅")
            ),
            defaultScore = 15
        ),
        AdlQuestion(
            id = "stairs",
            title = "上下楼梯",
            prompt = "扶栏杆上下一层楼梯的独立程度？",
            maxScore = 10,
            options = listOf(
                AdlOption(10, "10 分 · 独立上下", "可自己安全上下一层楼梯"),
                AdlOption(5, "5 分 · 需搀扶或监督", "上下楼梯需有人在旁搀扶或监督"),
                AdlOption(0, "0 分 · 不能上下楼梯", "无法上下楼梯，需平层活动或多人协助")
            ),
            defaultScore = 10
        )
    )

    /** 获取初始评分表 */
    fun defaultScores(): Map<String, Int> {
        // Every defaultScore equals its question's maxScore, so this map totals 100 and rates as
        // INDEPENDENT until the caller lowers an item.
        val scores = mutableMapOf<String, Int>()
        QUESTIONS.forEach { scores[it.id] = it.defaultScore }
        return scores
    }

    /** 计算得分总和，并严格限制各项分值范围 */
    fun computeTotalScore(scores: Map<String, Int>): Int {
        // Only ids listed in QUESTIONS are summed, so extra keys in the map are ignored and each
        // item counts at most once.
        var total = 0
        QUESTIONS.forEach { q ->
            val score = scores[q.id] ?: q.defaultScore
            // Clamping keeps each item within 0..maxScore but does not snap it to an option value:
            // transfer 20 counts as 15, feeding -5 counts as 0, and feeding 7 counts as 7.
            total += score.coerceIn(0, q.maxScore)
        }
        return total
    }

    /** 依据 Barthel 标准评分判定依赖等级 */
    fun computeDependencyLevel(totalScore: Int): DependencyLevel {
        // The bands are 100 independent, 61–99 mild, 41–60 moderate and 40 or below severe. For
        // example, 60 gives MODERATE and 61 gives MILD; a raw value above 100 still gives
        // INDEPENDENT.
        return when {
            totalScore >= 100 -> DependencyLevel.INDEPENDENT
            totalScore in 61..99 -> DependencyLevel.MILD
            totalScore in 41..60 -> DependencyLevel.MODERATE
            else -> DependencyLevel.SEVERE
        }
    }

    /**
     * 根据各项评分，自动生成定制化护理清单。
     * 未达满分的项目生成对应的护理项；
     * 各项均为满分时，生成日常维持日程。
     */
    fun generateCareItems(scores: Map<String, Int>): List<CustomCareItem> {
        // Checks run in a fixed order, so the list comes out grouped by period: morning items,
        // then daytime, evening and night. Each item has a fixed id such as "adl_grooming" rather
        // than a random UUID, so the same score map always yields the same ids. That keeps ids
        // stored in completedIds valid for buildCareSummaryText after the list is regenerated.
        // Scores are compared unclamped through scoreOf.
        val items = mutableListOf<CustomCareItem>()

        // 1. 梳洗与口腔护理
        if (scoreOf(scores, "grooming") < 5) {
            items.add(CustomCareItem(
                id = "adl_grooming",
                period = CarePeriod.MORNING,
                title = "晨起协助洗漱与口腔清洁",
                detail = "准备温水毛巾洗脸、刷牙及梳头，检查口腔黏膜无破损",
                sourceItemId = "grooming"
            ))
        }

        // 2. 穿衣辅助
        if (scoreOf(scores, "dressing") < 10) {
            items.add(CustomCareItem(
                id = "adl_dressing",
                period = CarePeriod.MORNING,
                title = "协助穿脱宽松衣物与防滑鞋",
                detail = "优先选择前开扣或魔术贴衣物，系好鞋带后确认保暖",
                sourceItemId = "dressing"
            ))
        }

        // 3. 床椅转移护理
        if (scoreOf(scores, "transfer") < 15) {
            items.add(CustomCareItem(
                id = "adl_transfer",
                period = CarePeriod.MORNING,
                title = "床椅转移防跌倒三步搀扶",
                detail = "先侧卧、床边静坐 30 秒不头晕后，再托稳双肘平稳起身",
                sourceItemId = "transfer"
            ))
        }

        // 4. 进食与喂食护理
        if (scoreOf(scores, "feeding") < 10) {
            // Only an exact 0 counts as choking risk and selects the spoon-feeding text; a feeding
            // score of 5 gets the meal-preparation text.
            val chokeRisk = scoreOf(scores, "feeding") == 0
            items.add(CustomCareItem(
                id = "adl_feeding",
                period = CarePeriod.DAYTIME,
                title = if (chokeRisk) "端坐位慢速喂食防呛咳" else "备餐切碎与餐中照看",
                detail = if (chokeRisk) {
                    "保持半卧或端坐 45° 以上，小口慢喂，餐后保持坐位 30 分钟"
                } else {
                    "提前切碎难嚼食物，协助端碗夹菜，留意吞咽节奏"
                },
                sourceItemId = "feeding"
            ))
        }

        // 5. 室内步行护理
        if (scoreOf(scores, "mobility") < 15) {
            items.add(CustomCareItem(
                id = "adl_mobility",
                period = CarePeriod.DAYTIME,
                title = "室内短距步行与通道安全巡检",
                detail = "使用助行器或搀扶下慢步活动 10 分钟，移开地面杂物与电线",
                sourceItemId = "mobility"
            ))
        }

        // 6. 如厕引导护理
        if (scoreOf(scores, "toilet") < 10) {
            items.add(CustomCareItem(
                id = "adl_toilet",
                period = CarePeriod.DAYTIME,
                title = "定时引导如厕与扶手检查",
                detail = "每 2-3 小时提醒如厕一次，起身时确认马桶扶手与防滑垫稳固",
                sourceItemId = "toilet"
            ))
        }

        // 7. 日常擦浴洗浴护理
        if (scoreOf(scores, "bathing") < 5) {
            items.add(CustomCareItem(
                id = "adl_bathing",
                period = CarePeriod.EVENING,
                title = "晚间温水擦浴或助浴监护",
                detail = "水温调节至 38-40℃，全程坐浴椅防滑，洗后及时擦干保暖",
                sourceItemId = "bathing"
            ))
        }

        // 8. 上下楼梯护理
        if (scoreOf(scores, "stairs") < 10) {
            items.add(CustomCareItem(
                id = "adl_stairs",
                period = CarePeriod.EVENING,
                title = "上下阶梯专人陪护与照明确认",
                detail = "尽量减少单人上下楼，必须通行时开启走廊灯并紧握扶手",
                sourceItemId = "stairs"
            ))
        }

        // 9. 大小便护理
        if (scoreOf(scores, "bowel") < 10 || scoreOf(scores, "bladder") < 10) {
            // Bowel and bladder share one combined night item. When both are below 10,
            // sourceItemId records "bladder".
            items.add(CustomCareItem(
                id = "adl_continence",
                period = CarePeriod.NIGHT,
                title = "睡前二便护理与皮肤清洁检查",
                detail = "睡前引导排空二便，检查纸尿裤/护垫干爽度并涂抹护臀霜",
                sourceItemId = if (scoreOf(scores, "bladder") < 10) "bladder" else "bowel"
            ))
        }

        // 各项均无需协助时，给出日常维持日程
        if (items.isEmpty()) {
            // The two maintenance items appear only when none of the nine checks above added
            // anything, so they never mix with assistance items.
            items.add(CustomCareItem(
                id = "adl_maintain_morning",
                period = CarePeriod.MORNING,
                title = "晨起开窗通风与精神状态核对",
                detail = "自理能力良好，保持规律作息与每日适度户外慢步",
                sourceItemId = "maintain_morning"
            ))
            items.add(CustomCareItem(
                id = "adl_maintain_night",
                period = CarePeriod.NIGHT,
                title = "睡前夜灯巡检与饮水适度控制",
                detail = "保持床边通道无障碍、小夜灯开启，睡前 1 小时少量抿水",
                sourceItemId = "maintain_night"
            ))
        }

        return items
    }

    /**
     * Unlike computeTotalScore, this applies no clamping. An id that is not in QUESTIONS reads as
     * 0, which would pass every "below full marks" check.
     */
    private fun scoreOf(scores: Map<String, Int>, id: String): Int =
        scores[id] ?: QUESTIONS.find { it.id == id }?.defaultScore ?: 0

    /** 对比前后评估得分 */
    fun compareAssessments(current: AdlAssessmentRecord, previous: AdlAssessmentRecord?): AssessmentComparison {
        // With no earlier record, previousScore is null and delta is 0, with both item lists
        // empty.
        if (previous == null) {
            return AssessmentComparison(
                current.totalScore, null, 0, emptyList(), emptyList()
            )
        }

        val improved = mutableListOf<String>()
        val declined = mutableListOf<String>()

        // Items are compared using the raw stored maps, with defaults filled in. The delta below
        // instead uses each record's stored totalScore, so the item lists and the delta come from
        // different sources and can disagree if a record's total was not computed from its own
        // scores.
        QUESTIONS.forEach { q ->
            val curr = current.scores[q.id] ?: q.defaultScore
            val prev = previous.scores[q.id] ?: q.defaultScore
            if (curr > prev) {
                improved.add(q.title)
            } else if (curr < prev) {
                declined.add(q.title)
            }
        }

        return AssessmentComparison(
            currentScore = current.totalScore,
            previousScore = previous.totalScore,
            delta = current.totalScore - previous.totalScore,
            improvedItems = improved,
            declinedItems = declined
        )
    }

    /** 生成归档回执ID (SH-yyyyMMdd-尾号) */
    fun generateReceiptId(nowMillis: Long = System.currentTimeMillis(), suffixSeed: Int? = null): String {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // date uses the JVM's default time zone.
        val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        val dateStr = dayFmt.format(Date(nowMillis))
        // Without suffixSeed, the suffix is the last four digits of the millisecond timestamp. For
        // example, a time ending in ...1234567 gives 4567, producing "SH-yyyyMMdd-4567".
        val seed = suffixSeed ?: (nowMillis % 10000).toInt()
        // A negative seed is made positive before keeping four digits. For example, a seed of
        // -123456 gives 3456, and a seed of 7 is padded to "0007".
        val suffix = (if (seed < 0) -seed else seed) % 10000
        return "SH-$dateStr-${suffix.toString().padStart(4, '0')}"
    }

    /** 生成护理简报文本（按时段列出护理清单及完成情况） */
    fun buildCareSummaryText(record: AdlAssessmentRecord, items: List<CustomCareItem>, completedIds: Set<String>): String {
        val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        val dateStr = timeFmt.format(Date(record.createdAt))
        // Only ids that belong to the given items are counted, so stale ids in completedIds do not
        // inflate the progress figure.
        val doneCount = items.count { completedIds.contains(it.id) }

        val sb = StringBuilder()
        sb.append("【松鹤日常护理单 · ADL定制处方】\n")
        sb.append("评定时间：${dateStr}\n")
        sb.append("Barthel 得分：${record.totalScore} 分（${record.level.label}）\n")
        // The receipt line is left out until a non-blank syncReceiptId has been stored on the
        // record.
        if (record.syncReceiptId.isNotBlank()) {
            sb.append("归档回执：${record.syncReceiptId}\n")
        }
        sb.append("今日执行进度：${doneCount}/${items.size} 项\n")

        // Periods with no items are skipped, so a fully independent elder's summary shows only the
        // morning and night sections.
        CarePeriod.values().forEach { period ->
            val list = items.filter { it.period == period }
            if (list.isNotEmpty()) {
                sb.append("\n[${period.label}]\n")
                list.forEach { item ->
                    val checked = if (completedIds.contains(item.id)) "✓" else "○"
                    sb.append("$checked ${item.title}\n")
                }
            }
        }
        return sb.toString()
    }
}
