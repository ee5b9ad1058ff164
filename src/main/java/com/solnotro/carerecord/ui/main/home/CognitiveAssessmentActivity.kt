/*
 * Runs a yes/no questionnaire one question per screen, then shows a saved result card. `onCreate`
 * wires the buttons. `renderStep` draws the question at `currentStep` from the view model's list.
 * `chooseAnswer` records the answer both in `answeredMap` and in the view model through
 * `setChecked`. On the last step, the next button calls `viewModel.submit()` and reads the store
 * back for display. `answeredMap` only drives button highlighting, while the view model holds the
 * checked state. Because `currentStep` and `answeredMap` are shared by all handlers, every handler
 * that changes them calls `renderStep` or `showResultCard` afterwards.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.CognitiveAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CognitiveAssessmentActivity : AppCompatActivity() {

    private val viewModel: CognitiveAssessmentViewModel by viewModels()

    // ── 向导控件 ──────────────────────────────────────────────────────────────
    private lateinit var wizardCard: View
    private lateinit var stepIndicator: TextView
    private lateinit var qNumBadge: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var qTitle: TextView
    private lateinit var btnYes: MaterialCardView
    private lateinit var btnNo: MaterialCardView
    private lateinit var tvYes: TextView
    private lateinit var tvNo: TextView
    private lateinit var btnPrev: View
    private lateinit var btnNext: TextView  // btn_submit 在 XML 中是 TextView

    // ── 结果卡片控件 ──────────────────────────────────────────────────────────
    private lateinit var cardResult: View
    private lateinit var tvSavedScore: TextView
    private lateinit var tvLevelBadge: TextView
    private lateinit var tvSavedTime: TextView
    private lateinit var tvCompare: TextView
    private lateinit var tvSavedSuggestion: TextView
    private lateinit var viewLatestBtn: View

    /**
     * Index into `viewModel.questions`; the prev and next handlers and the auto-advance keep it
     * within 0..lastIndex.
     */
    private var currentStep = 0
    /**
     * A missing key means the question is unanswered, so neither answer button is highlighted for
     * it.
     */
    private val answeredMap = mutableMapOf<Int, Boolean>() // questionId → isYes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cognitive_assessment)

        bindViews()
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        // 检查是否有历史评估
        val all = CognitiveAssessmentStore.getAllAssessments()
        // The entry at index 0 is shown as the latest result and the one at index 1 as the
        // comparison. The click lambda captures the list read here, so it does not reflect
        // assessments submitted later in this screen.
        val latest = all.firstOrNull()
        if (latest != null) {
            viewLatestBtn.visibility = View.VISIBLE
            viewLatestBtn.setOnClickListener { showResultCard(latest, all.getOrNull(1)) }
        }

        // 绑定答题按钮
        btnYes.setOnClickListener { chooseAnswer(true) }
        btnNo.setOnClickListener { chooseAnswer(false) }

        // 绑定上一题
        btnPrev.setOnClickListener {
            if (currentStep > 0) {
                currentStep--
                renderStep()
            }
        }

        // 绑定下一题 / 提交
        btnNext.setOnClickListener {
            // On the last question this button submits instead of advancing, and `renderStep`
            // relabels it to match.
            if (currentStep < viewModel.questions.lastIndex) {
                currentStep++
                renderStep()
            } else {
                submitAndShowResult()
            }
        }

        // 结果页按钮
        findViewById<View>(R.id.cog_btn_retake).setOnClickListener {
            // Retake empties the local highlight map and also sets every question to unchecked in
            // the view model, so the next submit starts from all-false answers.
            currentStep = 0
            answeredMap.clear()
            viewModel.questions.forEach { viewModel.setChecked(it.id, false) }
            wizardCard.visibility = View.VISIBLE
            cardResult.visibility = View.GONE
            renderStep()
        }
        findViewById<View>(R.id.cog_btn_finish).setOnClickListener { finish() }

        // Runs after all listeners are set, so the first question appears with working buttons.
        renderStep()
    }

    private fun bindViews() {
        stepIndicator   = findViewById(R.id.cog_step_indicator)
        wizardCard      = findViewById(R.id.cog_wizard_card)
        qNumBadge       = findViewById(R.id.cog_q_num_badge)
        viewLatestBtn   = findViewById(R.id.cog_view_latest_btn)
        progressBar     = findViewById(R.id.cog_progress_bar)
        qTitle          = findViewById(R.id.cog_q_title)
        btnYes          = findViewById(R.id.cog_btn_yes)
        btnNo           = findViewById(R.id.cog_btn_no)
        tvYes           = findViewById(R.id.cog_tv_yes)
        tvNo            = findViewById(R.id.cog_tv_no)
        btnPrev         = findViewById(R.id.cog_btn_prev)
        btnNext         = findViewById(R.id.btn_submit)
        cardResult      = findViewById(R.id.card_saved_result)

        // 结果卡片控件
        tvSavedScore       = findViewById(R.id.tv_saved_score)
        tvLevelBadge       = findViewById(R.id.tv_level_badge)
        tvSavedTime        = findViewById(R.id.tv_saved_time)
        tvCompare          = findViewById(R.id.cog_tv_compare)
        tvSavedSuggestion  = findViewById(R.id.tv_saved_suggestion)
    }

    /**
     * Stores the answer, restyles the buttons at once, then schedules an automatic move to the
     * next question unless this is the last one.
     */
    private fun chooseAnswer(isYes: Boolean) {
        val q = viewModel.questions[currentStep]
        answeredMap[q.id] = isYes
        viewModel.setChecked(q.id, isYes)
        renderAnswerButtons(isYes)

        // 答完自动跳下一题（延迟 140ms）
        if (currentStep < viewModel.questions.lastIndex) {
            val answeredStep = currentStep
            btnYes.postDelayed({
                // Re-checked after the 140 ms delay because the activity may be finishing or
                // destroyed by then, and another answer or a next or previous tap may already have
                // left this question, so only the first advance from it moves the step.
                if (!isFinishing && !isDestroyed && currentStep == answeredStep) {
                    currentStep++
                    renderStep()
                }
            }, 140L)
        }
    }

    /**
     * Always switches back to the wizard, which also lets the retake handler reuse it.
     */
    private fun renderStep() {
        wizardCard.visibility = View.VISIBLE
        cardResult.visibility = View.GONE

        val q = viewModel.questions[currentStep]
        // Converts to 1-based for display. For example, `currentStep` 0 of 10 questions shows "1 /
        // 10" and fills the progress bar 1 of 10.
        val step = currentStep + 1
        val total = viewModel.questions.size

        stepIndicator.text = "$step / $total"
        qNumBadge.text = getString(R.string.adl_step_fmt, step, total)
        progressBar.max = total
        progressBar.progress = step
        qTitle.setText(q.titleRes)

        btnPrev.visibility = if (currentStep > 0) View.VISIBLE else View.GONE
        btnNext.setText(
            if (currentStep == viewModel.questions.lastIndex) R.string.stepper_finish
            else R.string.stepper_next
        )

        // Restores the highlight of a previously given answer when the user navigates back to that
        // question.
        renderAnswerButtons(answeredMap[q.id])
    }

    private fun renderAnswerButtons(selectedYes: Boolean?) {
        val dp = resources.displayMetrics.density
        // Maps the tri-state value: true highlights Yes, false highlights No, and null highlights
        // neither.
        styleAnswer(dp, btnYes, tvYes, selectedYes == true)
        styleAnswer(dp, btnNo, tvNo, selectedYes == false)
    }

    private fun styleAnswer(
        dp: Float, card: MaterialCardView, tv: TextView, highlighted: Boolean
    ) {
        card.setCardBackgroundColor(
            ContextCompat.getColor(
                this,
                if (highlighted) R.color.primary_tint else R.color.card_soft_tile,
            ),
        )
        card.strokeColor = ContextCompat.getColor(
            this,
            if (highlighted) R.color.primary_dark else R.color.hairline_divider,
        )
        // The stroke is 2 dp when highlighted and 1 dp otherwise, converted to pixels. At density
        // 3.0 that gives 6 px or 3 px.
        card.strokeWidth = ((if (highlighted) 2 else 1) * dp).toInt()
        tv.setTextColor(
            ContextCompat.getColor(
                this,
                if (highlighted) R.color.primary_dark else R.color.text_dark,
            ),
        )
    }

    /**
     * The result is read back from the store rather than from `submit()`. If the store returns
     * nothing, the method returns early and the wizard stays visible.
     */
    private fun submitAndShowResult() {
        viewModel.submit()
        val all = CognitiveAssessmentStore.getAllAssessments()
        val latest = all.firstOrNull() ?: return
        showResultCard(latest, all.getOrNull(1))
    }

    private fun showResultCard(
        latest: CognitiveAssessmentStore.CognitiveAssessment,
        previous: CognitiveAssessmentStore.CognitiveAssessment?
    ) {
        wizardCard.visibility = View.GONE
        cardResult.visibility = View.VISIBLE
        stepIndicator.setText(R.string.cognitive_result_title)

        tvSavedScore.text = getString(R.string.cognitive_saved_card_score, latest.totalScore)
        tvLevelBadge.text = latest.level

        val good    = getString(R.string.cognitive_level_good)
        val mild    = getString(R.string.cognitive_level_mild)
        val obvious = getString(R.string.cognitive_level_obvious)
        // The level is matched against localized strings. A level matching none of them leaves the
        // badge background unchanged.
        when (latest.level) {
            good    -> tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_low)
            mild    -> tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_mid)
            obvious -> tvLevelBadge.setBackgroundResource(R.drawable.bg_risk_high)
        }

        // `createdAt` is passed to `Date` as epoch milliseconds, and the format omits the year.
        val dateStr = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            .format(Date(latest.createdAt))
        tvSavedTime.text = getString(R.string.cognitive_saved_card_time, dateStr)

        tvCompare.text = if (previous == null) {
            getString(R.string.stepper_compare_first)
        } else {
            // A drop in score selects the "up" text with the absolute difference. For example,
            // latest 4 and previous 7 give d = -3, so `stepper_compare_up` is shown with 3.
            val d = latest.totalScore - previous.totalScore
            when {
                d < 0 -> getString(R.string.stepper_compare_up, -d)
                d > 0 -> getString(R.string.stepper_compare_down, d)
                else  -> getString(R.string.stepper_compare_same)
            }
        }

        // Uses the same level matching as the badge. An unrecognized level shows an empty
        // suggestion.
        tvSavedSuggestion.text = when (latest.level) {
            good    -> getString(R.string.cognitive_suggestion_good)
            mild    -> getString(R.string.cognitive_suggestion_mild)
            obvious -> getString(R.string.cognitive_suggestion_obvious)
            else    -> ""
        }
    }
}
