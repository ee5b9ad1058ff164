/*
 * Runs an ADL assessment as a wizard with one question per screen and turns the answers into a
 * stored record and care plan. The chosen score for each question lives in selectedScores, keyed
 * by question id, and is prefilled from the latest stored assessment. Every option tap rebuilds
 * the current step, which recalculates a live total and dependency level. On the last question,
 * Next scores a snapshot, saves the record and generated care items through AdlCarePlanStore,
 * shows the result panel, then runs a mock sync that updates the badge. EXTRA_SHOW_RESULT skips
 * the wizard and shows the stored latest result instead.
 */
package com.solnotro.carerecord.ui.main.adl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AdlCarePlanEngine
import com.solnotro.carerecord.util.AdlCarePlanStore
import com.solnotro.carerecord.util.MockAdlSyncRepository
import kotlinx.coroutines.launch

/**
 * ADL 日常生活能力量化评估向导
 * 逐题引导 → 计算分数与失能等级 → Mock 备案 → 自动生成专属护理策略
 */
class AdlAssessmentActivity : AppCompatActivity() {

    private val questions = AdlCarePlanEngine.QUESTIONS
    /**
     * Starts from the engine defaults and is then overwritten in onCreate by the latest record's
     * scores. Any key in that record that is missing from the defaults is added as well.
     */
    private val selectedScores = AdlCarePlanEngine.defaultScores().toMutableMap()
    /**
     * Index into questions. The Prev and Next handlers keep it within 0..questions.lastIndex.
     */
    private var currentStep = 0

    private lateinit var stepBadge: TextView
    private lateinit var wizardContainer: View
    private lateinit var resultContainer: View
    private lateinit var qCategory: TextView
    private lateinit var livePreview: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var qPrompt: TextView
    private lateinit var optionsContainer: LinearLayout
    private lateinit var btnPrev: TextView
    private lateinit var btnNext: TextView
    private lateinit var resultScore: TextView
    private lateinit var resultSyncBadge: TextView
    private lateinit var resultHint: TextView
    private lateinit var resultTrend: TextView
    private lateinit var resultItemsTitle: TextView
    private lateinit var resultItemsList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adl_assessment)
        // Must run before the listeners and renderStep below, because they read the lateinit
        // views. Touching them earlier throws UninitializedPropertyAccessException.
        bindViews()

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        // 载入最近一次评估的选项
        AdlCarePlanStore.getLatestAssessment()?.let { rec ->
            rec.scores.forEach { (k, v) -> selectedScores[k] = v }
        }

        btnPrev.setOnClickListener {
            if (currentStep > 0) {
                currentStep--
                renderStep()
            }
        }
        btnNext.setOnClickListener {
            // Next moves forward until the last question, where it submits instead. With 10
            // questions (lastIndex 9), tapping Next on step index 9 calls submitAssessment.
            if (currentStep < questions.lastIndex) {
                currentStep++
                renderStep()
            } else {
                submitAssessment()
            }
        }

        // Retake only resets the step index and keeps selectedScores. The just-submitted answers
        // therefore stay preselected in the wizard.
        findViewById<View>(R.id.adl_btn_retake).setOnClickListener {
            currentStep = 0
            wizardContainer.visibility = View.VISIBLE
            resultContainer.visibility = View.GONE
            renderStep()
        }
        findViewById<View>(R.id.adl_btn_done).setOnClickListener {
            // Only the Done button reports RESULT_OK. The back icon finishes without setting a
            // result.
            setResult(RESULT_OK)
            finish()
        }

        // The result-only view needs both the extra and a stored latest record. If either is
        // missing, the wizard opens at step 0.
        val showResultDirectly = intent.getBooleanExtra(EXTRA_SHOW_RESULT, false)
        val latest = AdlCarePlanStore.getLatestAssessment()
        if (showResultDirectly && latest != null) {
            showResultView(latest, AdlCarePlanStore.getPreviousAssessment(), AdlCarePlanStore.getPrescriptionItems())
        } else {
            renderStep()
        }
    }

    private fun bindViews() {
        stepBadge = findViewById(R.id.adl_step_badge)
        wizardContainer = findViewById(R.id.adl_wizard_container)
        resultContainer = findViewById(R.id.adl_result_container)
        qCategory = findViewById(R.id.adl_q_category)
        livePreview = findViewById(R.id.adl_live_score_preview)
        progressBar = findViewById(R.id.adl_progress_bar)
        qPrompt = findViewById(R.id.adl_q_prompt)
        optionsContainer = findViewById(R.id.adl_options_container)
        btnPrev = findViewById(R.id.adl_btn_prev)
        btnNext = findViewById(R.id.adl_btn_next)
        resultScore = findViewById(R.id.adl_result_score)
        resultSyncBadge = findViewById(R.id.adl_result_sync_badge)
        resultHint = findViewById(R.id.adl_result_hint)
        resultTrend = findViewById(R.id.adl_result_trend)
        resultItemsTitle = findViewById(R.id.adl_result_items_title)
        resultItemsList = findViewById(R.id.adl_result_items_list)
    }

    /**
     * Redraws the whole step and is called after every option tap. It also forces the wizard
     * visible, which is how Retake leaves the result panel.
     */
    private fun renderStep() {
        wizardContainer.visibility = View.VISIBLE
        resultContainer.visibility = View.GONE

        val q = questions[currentStep]
        val stepNum = currentStep + 1
        val total = questions.size
        stepBadge.text = getString(R.string.adl_step_fmt, stepNum, total)
        progressBar.max = total
        // The bar's max equals the question count and its progress is the 1-based step. With 10
        // questions, the first step shows 1/10 and the last fills the bar.
        progressBar.progress = stepNum

        qCategory.text = q.title
        qPrompt.text = q.prompt

        // 实时预估总分与等级
        val previewTotal = AdlCarePlanEngine.computeTotalScore(selectedScores)
        // The preview covers every question, so unanswered ones count at their default or
        // previously loaded score.
        val preview = AdlCarePlanEngine.computeDependencyLevel(previewTotal)
        livePreview.text = getString(R.string.adl_preview_score_fmt, previewTotal, preview.label)

        // There is no step before the first, so Prev is hidden there.
        btnPrev.visibility = if (currentStep > 0) View.VISIBLE else View.GONE
        btnNext.setText(
            if (currentStep == questions.lastIndex) R.string.adl_submit_btn else R.string.adl_next_btn
        )

        renderOptions(q)
    }

    private fun renderOptions(q: AdlCarePlanEngine.AdlQuestion) {
        optionsContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        // Falls back to the question's defaultScore when the map has no entry for its id.
        val selected = selectedScores[q.id] ?: q.defaultScore

        q.options.forEach { opt ->
            val card = inflater.inflate(R.layout.item_adl_option, optionsContainer, false) as MaterialCardView
            card.findViewById<TextView>(R.id.adl_option_label).text = opt.label
            card.findViewById<TextView>(R.id.adl_option_desc).text = opt.desc

            // The selection is matched by score value, not by option identity. Two options with
            // equal scores would both appear selected.
            val isOn = opt.score == selected
            val tint = if (isOn) R.color.primary_tint else R.color.card_background
            val stroke = if (isOn) R.color.primary_dark else R.color.hairline_divider
            card.setCardBackgroundColor(ContextCompat.getColor(this, tint))
            card.strokeColor = ContextCompat.getColor(this, stroke)
            // Converts 2dp or 1dp to pixels. At density 3 this gives 6px for the chosen card and
            // 3px for the others.
            card.strokeWidth = ((if (isOn) 2f else 1f) * resources.displayMetrics.density).toInt()

            card.setOnClickListener {
                selectedScores[q.id] = opt.score
                // Re-rendering rebuilds every card, so the highlight moves to the tapped option
                // and the live preview updates.
                renderStep()
            }
            optionsContainer.addView(card)
        }
    }

    private fun submitAssessment() {
        // The immutable copy keeps the saved record from changing when selectedScores is edited
        // later, for example after Retake.
        val snapshot = selectedScores.toMap()
        val total = AdlCarePlanEngine.computeTotalScore(snapshot)
        val level = AdlCarePlanEngine.computeDependencyLevel(total)
        val record = AdlCarePlanEngine.AdlAssessmentRecord(
            scores = snapshot,
            totalScore = total,
            level = level,
            syncState = AdlCarePlanEngine.SYNC_PENDING
        )
        val items = AdlCarePlanEngine.generateCareItems(snapshot)
        // The store is written before the reads on the next line. The previous assessment and
        // prescription items are therefore whatever the store returns after this save.
        AdlCarePlanStore.saveAssessmentAndPlan(record, items)

        showResultView(record, AdlCarePlanStore.getPreviousAssessment(), AdlCarePlanStore.getPrescriptionItems())
        // Must follow showResultView. That method sets the pending badge, which would otherwise
        // overwrite the syncing state set here.
        triggerSync(record)
    }

    private fun triggerSync(record: AdlCarePlanEngine.AdlAssessmentRecord) {
        resultSyncBadge.setText(R.string.adl_sync_syncing)
        resultSyncBadge.backgroundTintList =
            android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.sync_pending_bg))
        resultSyncBadge.setTextColor(ContextCompat.getColor(this, R.color.sync_pending_text))

        // The coroutine is tied to the activity lifecycle. After the suspending sync, views are
        // touched only if the activity is not finishing or destroyed.
        lifecycleScope.launch {
            val receipt = MockAdlSyncRepository.syncAssessment(record)
            if (!isFinishing && !isDestroyed) {
                resultSyncBadge.text = getString(R.string.adl_sync_synced_fmt, receipt.receiptId)
                resultSyncBadge.backgroundTintList =
                    android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this@AdlAssessmentActivity, R.color.sync_badge_bg))
                resultSyncBadge.setTextColor(ContextCompat.getColor(this@AdlAssessmentActivity, R.color.sync_badge_text))
            }
        }
    }

    private fun showResultView(
        record: AdlCarePlanEngine.AdlAssessmentRecord,
        previous: AdlCarePlanEngine.AdlAssessmentRecord?,
        items: List<AdlCarePlanEngine.CustomCareItem>
    ) {
        wizardContainer.visibility = View.GONE
        resultContainer.visibility = View.VISIBLE
        stepBadge.setText(R.string.adl_result_title)

        val levelLabel = record.level.label
        resultScore.text = getString(R.string.care_sheet_adl_score_fmt, record.totalScore, levelLabel)
        resultHint.text = record.level.summaryHint

        // The badge shows synced only when the state is SYNCED and a non-blank receipt id exists.
        // Every other combination shows pending.
        if (record.syncState == AdlCarePlanEngine.SYNC_SYNCED && !record.syncReceiptId.isNullOrBlank()) {
            resultSyncBadge.text = getString(R.string.adl_sync_synced_fmt, record.syncReceiptId)
            resultSyncBadge.backgroundTintList =
                android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.sync_badge_bg))
            resultSyncBadge.setTextColor(ContextCompat.getColor(this, R.color.sync_badge_text))
        } else {
            resultSyncBadge.setText(R.string.adl_sync_pending)
            resultSyncBadge.backgroundTintList =
                android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.sync_pending_bg))
            resultSyncBadge.setTextColor(ContextCompat.getColor(this, R.color.sync_pending_text))
        }

        // A null previous score means this is the first assessment. Otherwise the sign of delta
        // picks the wording, and a drop of 15 is passed as the positive value 15 to the "down"
        // string.
        val trend = AdlCarePlanEngine.compareAssessments(record, previous)
        resultTrend.text = when {
            trend.previousScore == null -> getString(R.string.archive_adl_trend_first)
            trend.delta > 0 -> getString(R.string.archive_adl_trend_up, trend.delta)
            trend.delta < 0 -> getString(R.string.archive_adl_trend_down, -trend.delta)
            else -> getString(R.string.archive_adl_trend_flat)
        }

        resultItemsTitle.text = getString(R.string.adl_result_items_fmt, items.size)
        resultItemsList.removeAllViews()
        items.forEach { item ->
            val tv = TextView(this).apply {
                // Each care item is shown as its period label in brackets followed by its title.
                text = "[${item.period.label}] ${item.title}"
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@AdlAssessmentActivity, R.color.text_dark))
                // These padding values are raw pixels, not dp, so the spacing scales differently
                // across screen densities.
                setPadding(0, 6, 0, 6)
            }
            resultItemsList.addView(tv)
        }
    }

    companion object {
        const val EXTRA_SHOW_RESULT = "extra_show_result"
    }
}
