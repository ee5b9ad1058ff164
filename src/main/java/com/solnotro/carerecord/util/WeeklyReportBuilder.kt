/*
 * Builds a plain-text weekly care report as one string from several record stores. build writes a
 * header with the generation date and a seven-day period ending today, then calls the section
 * appenders in a fixed order, all writing into the same StringBuilder. It finishes with a fixed
 * advice list and a closing note. Each section reads its store when it is called and, where it has
 * nothing to show, writes a placeholder line instead.
 */
package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object WeeklyReportBuilder {
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val dateOnlyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    fun build(): String {
        val now = Date()
        val calendar = Calendar.getInstance()
        // Going back six days rather than seven makes the printed period span seven calendar days
        // including today: run on the 10th, it reads from the 4th to the 10th. Only the date part
        // is printed.
        calendar.add(Calendar.DAY_OF_YEAR, -6)
        val weekStart = calendar.time

        val periodText = "${dateOnlyFormat.format(weekStart)} ~ ${dateOnlyFormat.format(now)}"
        val sb = StringBuilder()
        sb.appendLine("【松鹤日常护理单 · 照护周报】")
        sb.appendLine("生成日期：${dateOnlyFormat.format(now)}")
        sb.appendLine("统计周期：$periodText")
        sb.appendLine()

        // appendAdlSection writes no heading of its own, so its lines appear under section one,
        // and the blank line follows only after it.
        appendTaskSection(sb)
        appendAdlSection(sb)
        sb.appendLine()
        appendMedicineSection(sb)
        sb.appendLine()
        appendVitalsSection(sb)
        sb.appendLine()
        appendAbnormalSection(sb)
        sb.appendLine()
        appendFallSection(sb)
        sb.appendLine()
        appendObservationSection(sb)
        sb.appendLine()
        sb.appendLine("七、建议")
        sb.appendLine("1. 建议每周固定 1-2 次完整照护流程；")
        sb.appendLine("2. 异常事件请及时与医师沟通并归档；")
        sb.appendLine("3. 体征连续异常时建议复诊；")
        sb.appendLine("4. 保持规律作息与饮食，避免长时间无人陪伴。")
        sb.appendLine()
        sb.appendLine("以上内容由应用内记录自动整理，仅供家属与医师参考。")
        return sb.toString()
    }

    private fun appendTaskSection(sb: StringBuilder) {
        sb.appendLine("一、本周任务完成与 ADL 定制处方")
        // Sums each flow key's per-day checked counts over the last seven days into one total per
        // key. associateWith keeps FLOW_KEYS order, so labels print in that order; daily counts of
        // 3, 2 and 0 print as 5.
        val summary = CareFlowStore.FLOW_KEYS.associateWith {
            CareFlowStore.getLast7DaysCheckedCount(it).values.sum()
        }
        summary.forEach { (key, total) ->
            val label = when (key) {
                "morning" -> "晨间照护"
                "medication" -> "餐后服药"
                "night" -> "夜间起夜"
                "visit" -> "复诊出行"
                else -> key
            }
            sb.appendLine("$label：${total} 项")
        }
    }

    private fun appendAdlSection(sb: StringBuilder) {
        // With no assessment stored, the whole ADL block is skipped, including the prescription
        // completion line.
        val assessment = AdlCarePlanStore.getLatestAssessment() ?: return
        val items = AdlCarePlanStore.getPrescriptionItems()
        val completed = AdlCarePlanStore.getTodayCompletedIds()
        val done = if (items.isNotEmpty()) {
            // Only items whose id is in today's completed set are counted, so extra ids in that
            // set cannot push done above items.size.
            items.count { completed.contains(it.id) }
        } else 0
        sb.appendLine("Barthel ADL 评定：${assessment.totalScore} 分（${assessment.level.label}）")
        if (items.isNotEmpty()) {
            sb.appendLine("今日定制护理单完成：$done/${items.size} 项")
        }
        if (assessment.syncReceiptId.isNotBlank()) {
            sb.appendLine("归档回执：${assessment.syncReceiptId}")
        }
    }

    private fun appendMedicineSection(sb: StringBuilder) {
        sb.appendLine("二、本周用药记录")
        val medicineList = MedicineStore.getMedicineList()
        if (medicineList.isEmpty()) {
            sb.appendLine("（暂无用药记录）")
            return
        }
        medicineList.forEach { medicine ->
            val periods = medicine.periods().joinToString(" / ")
            // Dosage and periods are added only when present, so a medicine with neither prints as
            // just its name.
            val doseInfo = if (medicine.dosage.isNotBlank()) " ${medicine.dosage}" else ""
            val suffix = if (periods.isNotEmpty()) " · $periods" else ""
            sb.appendLine("- ${medicine.name}$doseInfo$suffix")
        }
        sb.appendLine("\n今日打卡：${MedicineStore.getTodayCheckedCount()}/${MedicineStore.getTodayTotalCount()} 次")
        val weekRate = MedCheckinStats.weekAverageRate()
        // The weekly rate is computed in every case but printed only when MedicineStore reports
        // medicines.
        if (MedicineStore.hasMedicines()) {
            sb.appendLine("近 7 日平均按时服药率：$weekRate%")
        }
    }

    private fun appendVitalsSection(sb: StringBuilder) {
        sb.appendLine("三、本周体征均值")
        val bp = VitalsStore.getLast7DaysByType("bp").values.filterNotNull()
        if (bp.isNotEmpty()) {
            // A missing reading counts as 0 but still counts toward the day total. toInt truncates
            // the average, so readings of 120 and 131 print 125.
            val avgS = bp.map { it.systolic ?: 0 }.average().toInt()
            val avgD = bp.map { it.diastolic ?: 0 }.average().toInt()
            sb.appendLine("血压记录 ${bp.size} 天，均值 $avgS/$avgD mmHg")
        } else {
            sb.appendLine("血压记录 0 天")
        }
        val glucose = VitalsStore.getLast7DaysByType("glucose").values.filterNotNull()
        if (glucose.isNotEmpty()) {
            // Missing glucose values also average in as 0. The result is formatted to one decimal
            // using the default locale.
            val avgG = glucose.map { it.glucose ?: 0f }.average().toFloat()
            sb.appendLine("血糖记录 ${glucose.size} 天，均值 ${"%.1f".format(avgG)} mmol/L")
        } else {
            sb.appendLine("血糖记录 0 天")
        }
    }

    private fun appendAbnormalSection(sb: StringBuilder) {
        sb.appendLine("四、本周异常事件")
        val list = AbnormalEventStore.getAllRecords()
        if (list.isEmpty()) {
            sb.appendLine("（本周无异常事件记录）")
            return
        }
        // The cutoff is a rolling 604,800,000 ms back from now, not whole calendar days like the
        // header period.
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
        val recent = list.filter { it.createdAt >= weekAgo }
        if (recent.isEmpty()) {
            sb.appendLine("（本周无异常事件记录）")
            return
        }
        // At most ten events are listed, in the order the store returns them.
        recent.take(10).forEach { item ->
            val dateStr = dateOnlyFormat.format(Date(item.createdAt))
            sb.appendLine("- $dateStr [${item.type}/${item.status}] ${item.desc}")
        }
    }

    private fun appendFallSection(sb: StringBuilder) {
        sb.appendLine("五、本周跌倒评估")
        // The latest assessment is shown whatever its age, so an older one still fills this
        // section.
        val fall = FallAssessmentStore.getLatestAssessment()
        if (fall == null) {
            sb.appendLine("（本周尚未评估）")
            return
        }
        val dateStr = dateOnlyFormat.format(Date(fall.createdAt))
        sb.appendLine("最近一次：$dateStr ${fall.riskLevel}（${fall.totalScore} 项）")
    }

    private fun appendObservationSection(sb: StringBuilder) {
        sb.appendLine("六、本周观察记录")
        val list = ObservationStore.getAll()
        if (list.isEmpty()) {
            sb.appendLine("（本周暂无今日观察记录）")
            return
        }
        // This uses the same rolling seven-day cutoff and ten-entry cap as the abnormal-event
        // section.
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
        val recent = list.filter { it.createdAt >= weekAgo }
        if (recent.isEmpty()) {
            sb.appendLine("（本周暂无今日观察记录）")
            return
        }
        recent.take(10).forEach { obs ->
            val dateStr = dateOnlyFormat.format(Date(obs.createdAt))
            sb.appendLine("- $dateStr 情绪:${obs.mood} 食欲:${obs.appetite} 活动:${obs.selfCare}")
        }
    }
}
