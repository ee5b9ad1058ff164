/*
 * The fall-risk questionnaire (yes/no questions) and the saved assessments, one Gson list in
 * MMKVStore, newest first. totalScore is the number of yes answers; riskLevel is the text of
 * fall_risk_low / mid / high.
 */
package com.solnotro.carerecord.util

import androidx.annotation.StringRes
import com.solnotro.carerecord.R
import java.util.UUID

object FallAssessmentStore {

    private const val KEY_FALL_LIST = "fall_assessment_list"

    data class Question(val id: Int, @StringRes val titleRes: Int)

    val QUESTIONS = listOf(
        Question(1, R.string.fall_q_fell_last_year),
        Question(2, R.string.fall_q_walking_aid),
        Question(3, R.string.fall_q_dizzy_medicine),
        Question(4, R.string.fall_q_night_toilet),
        Question(5, R.string.fall_q_poor_sight),
        Question(6, R.string.fall_q_slippery_floor),
        Question(7, R.string.fall_q_no_grab_bar),
        Question(8, R.string.fall_q_weak_legs)
    )

    data class FallAssessment(
        val id: String = UUID.randomUUID().toString(),
        val totalScore: Int,
        val riskLevel: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllAssessments(): List<FallAssessment> = MMKVStore.getList(KEY_FALL_LIST)

    fun getLatestAssessment(): FallAssessment? = getAllAssessments().firstOrNull()

    fun saveAssessment(assessment: FallAssessment) {
        MMKVStore.putList(KEY_FALL_LIST, listOf(assessment) + getAllAssessments())
    }
}
