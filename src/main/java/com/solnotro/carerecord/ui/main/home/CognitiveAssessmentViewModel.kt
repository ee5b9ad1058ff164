/*
 * The cognition questionnaire's answers. submit scores the yes answers, picks the level (0-1 good,
 * 2-3 mild, 4 and up obvious) and saves the assessment in CognitiveAssessmentStore.
 */
package com.solnotro.carerecord.ui.main.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.CognitiveAssessmentStore

class CognitiveAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    val questions = CognitiveAssessmentStore.QUESTIONS

    private val checked = mutableMapOf<Int, Boolean>()

    fun setChecked(id: Int, yes: Boolean) {
        checked[id] = yes
    }

    fun submit() {
        val score = questions.count { checked[it.id] == true }
        val level = when {
            score <= 1 -> R.string.cognitive_level_good
            score <= 3 -> R.string.cognitive_level_mild
            else -> R.string.cognitive_level_obvious
        }
        CognitiveAssessmentStore.saveAssessment(
            CognitiveAssessmentStore.CognitiveAssessment(totalScore = score, level = getApplication<Application>().getString(level))
        )
    }
}
