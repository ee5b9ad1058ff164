/*
 * The fall-risk questionnaire's answers. submit scores the yes answers, picks the risk level
 * (0-1 low, 2-3 mid, 4 and up high) and saves the assessment in FallAssessmentStore.
 */
package com.solnotro.carerecord.ui.main.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.FallAssessmentStore

class FallAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    val questions = FallAssessmentStore.QUESTIONS

    private val checked = mutableMapOf<Int, Boolean>()

    fun setChecked(id: Int, yes: Boolean) {
        checked[id] = yes
    }

    fun submit() {
        val score = questions.count { checked[it.id] == true }
        val level = when {
            score <= 1 -> R.string.fall_risk_low
            score <= 3 -> R.string.fall_risk_mid
            else -> R.string.fall_risk_high
        }
        FallAssessmentStore.saveAssessment(
            FallAssessmentStore.FallAssessment(totalScore = score, riskLevel = getApplication<Application>().getString(level))
        )
    }
}
