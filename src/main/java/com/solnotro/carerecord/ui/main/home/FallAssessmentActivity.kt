/*
 * Runs a yes/no fall-risk questionnaire one question per screen, then shows a saved result.
 * onCreate binds views, wires the handlers and renders the first step. Each answer is written to
 * both answeredMap and the view model, and Next on the last step calls submitAndShowResult, which
 * reads the newest record from FallAssessmentStore and swaps the wizard card for the result card.
 * currentStep is shared by every handler, and renderStep must follow each change to it so the
 * indicator, buttons and highlighted answer stay in step.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.FallAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FallAssessmentActivity : AppCompatActivity() {

    private val viewModel: FallAssessmentViewModel by viewModels()
    /**
     * Keyed by question id; a missing key means unanswered, so neither answer card is highlighted
     * for that question.
     */
    private val answeredMap = mutableMapOf<Int, Boolean>()
    /**
     * Zero-based index into viewModel.questions, kept within 0..lastIndex by the Prev and Next
     * guards.
     */
    private var currentStep = 0

    private lateinit var stepIndicator: TextView
    private lateinit var wizardCard: View
    private lateinit var qNumBadge: TextView
    private lateinit var viewLatestBtn: View
    private lateinit var progressBar: ProgressBar
    private lateinit var qTitle: TextView
    private lateinit var btnYes: MaterialCardView
    private lateinit var btnNo: MaterialCardView
    private lateinit var tvYes: TextView
    private lateinit var tvNo: TextView
    private lateinit var btnPrev: View
    private lateinit var btnNext: TextView
    private lateinit var cardResult: View
    private lateinit var tvSavedScore: TextView
    private lateinit var tvRiskBadge: TextView
    private lateinit var tvSavedTime: TextView
    private lateinit var tvCompare: TextView
    private lateinit var tvSavedSuggestion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fall_assessment)

        bindViews()
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        // The first entry is treated as the latest record and the second as the previous one for
        // the comparison text; the button is only made visible when a record exists.
        val history = FallAssessmentStore.getAllAssessments()
        val latest = history.firstOrNull()
        if (latest != null) {
            viewLatestBtn.visibility = View.VISIBLE
            // Captures the records read at creation, so results submitted later in this session
            // are not what this button shows.
            viewLatestBtn.setOnClickListener { showResultCard(latest, history.getOrNull(1)) }
        }

        btnYes.setOnClickListener { chooseAnswer(true) }
        btnNo.setOnClickListener { chooseAnswer(false) }
        btnPrev.setOnClickListener {
            if (currentStep > 0) {
                currentStep--
                renderStep()
            }
        }
        btnNext.setOnClickListener {
            // With 5 questions, Next advances from steps 0 to 3 and submits from step 4 instead of
            // moving past the end.
            if (currentStep < viewModel.questions.lastIndex) {
                currentStep++
                renderStep()
            } else {
                submitAndShowResult()
            }
        }
        findViewById<View>(R.id.fall_btn_retake).setOnClickListener {
            currentStep = 0
            answeredMap.clear()
            // Clears the view model's checks too, so the retake starts from the same empty state
            // as answeredMap.
            viewModel.questions.forEach { viewModel.setChecked(it.id, false) }
            wizardCard.visibility = View.VISIBLE
            cardResult.visibility = View.GONE
            renderStep()
        }
        findViewById<View>(R.id.fall_btn_finish).setOnClickListener { finish() }
        renderStep()
    }

    private fun bindViews() {
        stepIndicator = findViewById(R.id.fall_step_indicator)
        wizardCard = findViewById(R.id.fall_wizard_card)
        qNumBadge = findViewById(R.id.fall_q_num_badge)
        viewLatestBtn = findViewById(R.id.fall_view_latest_btn)
        progressBar = findViewById(R.id.fall_progress_bar)
        qTitle = findViewById(R.id.fall_q_title)
        btnYes = findViewById(R.id.fall_btn_yes)
        btnNo = findViewById(R.id.fall_btn_no)
        tvYes = findViewById(R.id.fall_tv_yes)
        tvNo = findViewById(R.id.fall_tv_no)
        btnPrev = findViewById(R.id.fall_btn_prev)
        btnNext = findViewById(R.id.btn_submit)
        cardResult = findViewById(R.id.card_saved_result)
        tvSavedScore = findViewById(R.id.tv_saved_score)
        tvRiskBadge = findViewById(R.id.tv_risk_badge)
        tvSavedTime = findViewById(R.id.tv_saved_time)
        tvCompare = findViewById(R.id.fall_tv_compare)
        tvSavedSuggestion = findViewById(R.id.tv_saved_suggestion)
    }

    private fun chooseAnswer(isYes: Boolean) {
        val current = viewModel.questions[currentStep]
        // 选中后短暂停留，再自动跳到下一题
        answeredMap[current.id] = isYes
        viewModel.setChecked(current.id, isYes)
        renderAnswerButtons(isYes)
        // The last question does not auto-advance; the user must press the finish button to
        // submit.
        if (currentStep < viewModel.questions.lastIndex) {
            val answeredStep = currentStep
            btnYes.postDelayed({
                // The delayed step can fire after the activity starts closing, or after another
                // answer or a next or previous tap already left this question, so it is skipped
                // then.
                if (!isFinishing && !isDestroyed && currentStep == answeredStep) {
                    currentStep++
                    renderStep()
                }
            }, 140)
        }
    }

    private fun renderStep() {
        wizardCard.visibility = View.VISIBLE
        cardResult.visibility = View.GONE

        val total = viewModel.questions.size
        // Display is one-based: currentStep 2 of 5 questions shows "3 / 5" with the bar at 3 of 5,
        // so the last question fills the bar.
        val step = currentStep + 1
        stepIndicator.text = "$step / $total"
        qNumBadge.text = getString(R.string.adl_step_fmt, step, total)
        progressBar.max = total
        progressBar.progress = step

        val question = viewModel.questions[currentStep]
        qTitle.setText(question.titleRes)
        btnPrev.visibility = if (currentStep > 0) View.VISIBLE else View.GONE
        btnNext.setText(if (currentStep == viewModel.questions.lastIndex) R.string.stepper_finish else R.string.stepper_next)
        // Passes null for an unanswered question, which leaves both cards in the unselected style.
        renderAnswerButtons(answeredMap[question.id])
    }

    private fun renderAnswerButtons(selectedYes: Boolean?) {
        val density = resources.displayMetrics.density
        // true highlights only Yes, false highlights only No, and null highlights neither.
        applyAnswerStyle(this, density, btnYes, tvYes, selectedYes == true)
        applyAnswerStyle(this, density, btnNo, tvNo, selectedYes == false)
    }

    private fun applyAnswerStyle(
        ctx: Context,
        density: Float,
        card: MaterialCardView,
        tv: TextView,
        selected: Boolean,
    ) {
        card.setCardBackgroundColor(ContextCompat.getColor(ctx, if (selected) R.color.primary_tint else R.color.card_soft_tile))
        card.setStrokeColor(ContextCompat.getColor(ctx, if (selected) R.color.primary_dark else R.color.hairline_divider))
        // Stroke width is in dp converted to pixels: at density 2.0 a selected card gets 4 px, an
        // unselected one 2 px.
        card.strokeWidth = ((if (selected) 2 else 1) * density).toInt()
        tv.setTextColor(ContextCompat.getColor(ctx, if (selected) R.color.primary_dark else R.color.text_dark))
    }

    private fun submitAndShowResult() {
        viewModel.submit()
        val history = FallAssessmentStore.getAllAssessments()
        // If the store still holds no record after submitting, the method returns and the wizard
        // stays on screen.
        val latest = history.firstOrNull() ?: return
        showResultCard(latest, history.getOrNull(1))
    }

    private fun showResultCard(
        latest: FallAssessmentStore.FallAssessment,
        previous: FallAssessmentStore.FallAssessment?,
    ) {
        wizardCard.visibility = View.GONE
        cardResult.visibility = View.VISIBLE
        stepIndicator.setText(R.string.fall_result_title)

        tvSavedScore.text = getString(R.string.fall_saved_card_score, latest.totalScore)
        tvRiskBadge.text = latest.riskLevel
        // Matches the stored risk text against the localized strings, so a record saved under
        // another locale matches no branch and the badge keeps its current background.
        when (latest.riskLevel) {
            getString(R.string.fall_risk_low) -> tvRiskBadge.setBackgroundResource(R.drawable.bg_risk_low)
            getString(R.string.fall_risk_mid) -> tvRiskBadge.setBackgroundResource(R.drawable.bg_risk_mid)
            getString(R.string.fall_risk_high) -> tvRiskBadge.setBackgroundResource(R.drawable.bg_risk_high)
        }

        // Shows month, day and time only, with no year, in the device's default locale.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        tvSavedTime.text = getString(R.string.fall_saved_card_time, fmt.format(Date(latest.createdAt)))

        tvCompare.text = if (previous == null) {
            getString(R.string.stepper_compare_first)
        } else {
            // A lower score uses the "up" string with the positive amount: 8 then 5 gives diff -3,
            // shown with 3; 5 then 8 uses the "down" string with 3.
            val diff = latest.totalScore - previous.totalScore
            when {
                diff < 0 -> getString(R.string.stepper_compare_up, -diff)
                diff > 0 -> getString(R.string.stepper_compare_down, diff)
                else -> getString(R.string.stepper_compare_same)
            }
        }

        // 按风险分级给出的护理建议
        tvSavedSuggestion.text = when (latest.riskLevel) {
            // A risk text matching no branch leaves the suggestion blank.
            getString(R.string.fall_risk_low) -> getString(R.string.fall_suggestion_low)
            getString(R.string.fall_risk_mid) -> getString(R.string.fall_suggestion_mid)
            getString(R.string.fall_risk_high) -> getString(R.string.fall_suggestion_high)
            else -> ""
        }
    }
}
