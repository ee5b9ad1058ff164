/*
 * Builds a plain-text medical-visit summary by reading ProfileStore, MedicineStore, CareFlowStore,
 * VitalsStore, FallAssessmentStore, AdlCarePlanStore and AbnormalEventStore. build() first turns
 * each source into a local string, using private helpers for the 7-day task, blood-pressure and
 * fall lines. It then appends everything to one StringBuilder in a fixed order of four numbered
 * sections. Blank profile fields fall back to placeholder text, and optional parts (gender,
 * contact, ADL, abnormal events) are left out when empty. The object holds no state, so every call
 * reads the stores afresh.
 */
package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 就医摘要生成器
 * 输出结构化就医摘要文本
 */
object MedicalSummaryBuilder {

    fun build(): String {
        // The date is formatted with the device's default locale, in the same yyyy-MM-dd pattern
        // that getDateKey uses.
        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // 档案信息
        val name = ProfileStore.getName().ifBlank { "（未填写）" }
        val age = ProfileStore.getAge().ifBlank { "（未填写）" }
        val gender = ProfileStore.getGender().ifBlank { "" }
        val medicalHistory = ProfileStore.getMedicalHistory().ifBlank { "（无）" }
        val allergies = ProfileStore.getAllergies().ifBlank { "（无）" }
        val hospital = ProfileStore.getHospital().ifBlank { "（未填写）" }
        val doctorName = ProfileStore.getContact1Name()
        val doctorPhone = ProfileStore.getContact1Phone()

        // 用药清单
        val medicines = MedicineStore.getMedicineList()
        val medText = if (medicines.isEmpty()) {
            "（暂无记录）"
        } else {
            // Each medicine becomes one line, "- name dosage · p1 / p2". Blank parts are dropped,
            // so a medicine with a dosage but no periods gives just "- name dosage".
            medicines.joinToString("\n") { med ->
                val periods = med.periods().joinToString(" / ")
                val dose = if (med.dosage.isNotBlank()) " ${med.dosage}" else ""
                val periodStr = if (periods.isNotEmpty()) " · $periods" else ""
                "- ${med.name}$dose$periodStr"
            }
        }

        // 近 7 日任务达标
        val days7Text = buildTaskCompletionLine()

        // 体征趋势（近 7 日血压均值）
        val vitalsText = buildVitalsTrendLine()

        // 跌倒风险
        val fallText = buildFallRiskLine()
        val fallChecklist = buildFallChecklistLine()

        // ADL 总分（若有）
        val adlAssessment = AdlCarePlanStore.getLatestAssessment()
        // The text is empty when there is no assessment, and the receipt number is added only when
        // syncReceiptId is non-blank.
        val adlText = adlAssessment?.let {
            "ADL 自理能力：${it.totalScore} 分（${it.level.label}）" +
                (if (it.syncReceiptId.isNotBlank()) " · 回执 ${it.syncReceiptId}" else "")
        } ?: ""

        // 近 5 次体征记录（血压 + 血糖）
        val recentVitals = buildString {
            // The first three entries of each type's list are taken as returned. Up to six records
            // are then merged, sorted newest first and cut to five, so three bp plus three glucose
            // records lose the oldest one.
            val latestBp = VitalsStore.getHistoryByType("bp").take(3)
            val latestGlucose = VitalsStore.getHistoryByType("glucose").take(3)
            val all = (latestBp + latestGlucose)
                .sortedByDescending { it.createdAt }
                .take(5)
            if (all.isEmpty()) {
                append("（暂无记录）\n")
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                all.forEach { r ->
                    val recordDate = sdf.format(Date(r.createdAt))
                    // Any type other than "bp" is printed as a glucose reading.
                    if (r.type == "bp") {
                        append("- $recordDate 血压 ${r.systolic}/${r.diastolic} mmHg\n")
                    } else {
                        append("- $recordDate 血糖 ${r.glucose} mmol/L\n")
                    }
                }
            }
        }

        // 近期异常事件（若有）
        val abnormalEvents = AbnormalEventStore.getAllRecords().take(3)
        val eventsText = if (abnormalEvents.isEmpty()) "" else {
            val sb = StringBuilder("近期异常事件：\n")
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            abnormalEvents.forEach { ev ->
                sb.append("- ${sdf.format(Date(ev.createdAt))} [${ev.type}/${ev.status}] ${ev.desc}\n")
            }
            sb.toString()
        }

        // 拼结构化摘要
        val sb = StringBuilder()
        sb.append("【松鹤日常护理单 · 就医摘要】\n")
        sb.append("生成日期：$dateStr\n\n")

        sb.append("一、基本信息\n")
        sb.append("姓名：$name\n")
        sb.append("年龄：$age")
        // A full-width space keeps gender on the same line as age.
        if (gender.isNotEmpty()) sb.append("　性别：$gender")
        sb.append("\n")
        sb.append("既往病史：$medicalHistory\n")
        sb.append("过敏史：$allergies\n")
        sb.append("常去医院：$hospital\n")
        if (doctorName.isNotBlank() && doctorPhone.isNotBlank()) {
            sb.append("紧急联系人：$doctorName $doctorPhone\n")
        }

        sb.append("\n二、用药清单\n")
        sb.append(medText).append("\n")

        sb.append("\n三、近7日照护与体征\n")
        sb.append("任务达标：").append(days7Text).append("\n")
        sb.append("体征趋势：").append(vitalsText).append("\n")
        sb.append("跌倒风险：").append(fallText).append("\n")
        sb.append("改造清单：").append(fallChecklist).append("\n")

        // ADL 总分
        if (adlText.isNotBlank()) sb.append(adlText).append("\n")

        sb.append("最近体征记录：\n")
        sb.append(recentVitals)

        // 异常事件
        if (eventsText.isNotBlank()) {
            sb.append("\n")
            sb.append(eventsText)
        }

        sb.append("\n四、家属关注问题（可自行补充）\n")
        // Two numbered lines are left empty for the family to fill in by hand.
        sb.append("1. \n")
        sb.append("2. \n")

        sb.append("\n以上内容由应用内记录自动整理，仅供就医沟通参考。\n")

        return sb.toString()
    }

    // ---- 内部辅助 ----

    private fun buildTaskCompletionLine(): String {
        // A day counts when the checked totals summed across every flow key are above zero. With i
        // = 0 for today, the result ranges from 0 to 7.
        var daysWithChecks = 0
        for (i in 0 until 7) {
            val key = getDateKey(i)
            var checked = 0
            for (flowKey in CareFlowStore.FLOW_KEYS) {
                // The map is fetched again for each day and flow, and a date missing from it
                // counts as 0.
                val counts = CareFlowStore.getLast7DaysCheckedCount(flowKey)
                checked += counts[key] ?: 0
            }
            if (checked > 0) daysWithChecks++
        }
        return "${daysWithChecks}/7 天"
    }

    private fun buildVitalsTrendLine(): String {
        val bpData = VitalsStore.getLast7DaysByType("bp")
        // Days with a null entry have no reading. A missing systolic or diastolic value is
        // averaged as 0, and toInt truncates, so 128, 131 and 135 average to 131.
        val daysWithData = bpData.values.count { it != null }
        val sysAvg = bpData.values.filterNotNull().takeIf { it.isNotEmpty() }
            ?.map { it.systolic ?: 0 }?.average()?.toInt() ?: 0
        val diaAvg = bpData.values.filterNotNull().takeIf { it.isNotEmpty() }
            ?.map { it.diastolic ?: 0 }?.average()?.toInt() ?: 0

        return if (daysWithData == 0) {
            "血压记录 0 天"
        } else {
            "血压记录 ${daysWithData} 天，最近均值 ${sysAvg}/${diaAvg} mmHg"
        }
    }

    private fun buildFallRiskLine(): String {
        val latest = FallAssessmentStore.getLatestAssessment()
        // totalScore is shown as the number of items.
        return if (latest == null) "尚未评估" else "${latest.riskLevel}（${latest.totalScore} 项）"
    }

    private fun buildFallChecklistLine(): String {
        val latest = FallAssessmentStore.getLatestAssessment()
        // The denominator is the size of the question list, so the line reads "checked / total"
        // even before any assessment exists.
        val total = FallAssessmentStore.QUESTIONS.size
        return if (latest == null) {
            "尚未评估（${total} 项）"
        } else {
            "已勾选 ${latest.totalScore} / 共 ${total} 项"
        }
    }

    /**
     * daysAgo 0 is today; Calendar.add crosses month and year boundaries when stepping back.
     */
    private fun getDateKey(daysAgo: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }
}
