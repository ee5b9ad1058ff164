/*
 * The cognition questionnaire (yes/no questions) and the saved assessments, one Gson list in
 * MMKVStore, newest first. totalScore is the number of yes answers; level is the text of
 * cognitive_level_good / mild / obvious.
 */
package com.solnotro.carerecord.util

import androidx.annotation.StringRes
import com.solnotro.carerecord.R
import java.util.UUID

object CognitiveAssessmentStore {

    private const val KEY_COGNITIVE_LIST = "cognitive_assessment_list"

    data class Question(val id: Int, @StringRes val titleRes: Int)

    val QUESTIONS = listOf(
        Question(1, R.string.cognitive_q_forget_recent),
        Question(2, R.string.cognitive_q_repeat_question),
        Question(3, R.string.cognitive_q_forget_date),
        Question(4, R.string.cognitive_q_lost_familiar),
        Question(5, R.string.cognitive_q_money_trouble),
        Question(6, R.string.cognitive_q_miss_medicine),
        Question(7, R.string.cognitive_q_word_finding),
        Question(8, R.string.cognitive_q_lost_interest)
    )

    data class CognitiveAssessment(
        val id: String = UUID.randomUUID().toString(),
        val totalScore: Int,
        val level: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllAssessments(): List<CognitiveAssessment> = MMKVStore.getList(KEY_COGNITIVE_LIST)

    fun saveAssessment(assessment: CognitiveAssessment) {
        MMKVStore.putList(KEY_COGNITIVE_LIST, listOf(assessment) + getAllAssessments())
    }
}
