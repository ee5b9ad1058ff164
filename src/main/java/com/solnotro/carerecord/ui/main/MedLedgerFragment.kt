/*
 * Medication and record-keeping page with three tabs: a daily pill check-in split into four
 * time-of-day periods, a records panel for vitals, diet, water, sleep, tips and free-text
 * observations, and a lessons panel. onViewCreated sets contentRoot, wires every click listener
 * once, embeds the two child fragments on a fresh start, applies the active tab and paints
 * everything from the stores. onResume and onHiddenChanged repaint from the stores again. The
 * private bind and refresh methods read contentRoot with !!, so they may only run while the view
 * exists. expandedPeriod keeps at most one period's medicine list open.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.checkin.MedCheckinReportActivity
import com.solnotro.carerecord.ui.main.checkin.MedReminderSettingsActivity
import com.solnotro.carerecord.ui.main.home.AbnormalEventActivity
import com.solnotro.carerecord.ui.main.home.CognitiveAssessmentActivity
import com.solnotro.carerecord.ui.main.home.DietWellnessActivity
import com.solnotro.carerecord.ui.main.home.FallAssessmentActivity
import com.solnotro.carerecord.ui.main.home.VitalsRecordActivity
import com.solnotro.carerecord.ui.widget.TabEmbedScrollHelper
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.DietStore
import com.solnotro.carerecord.util.MedCheckinStats
import com.solnotro.carerecord.util.MedReminderPrefs
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.ObservationStore
import com.solnotro.carerecord.util.TipStore
import com.solnotro.carerecord.util.VitalsStore
import com.solnotro.carerecord.util.WaterIntakeStore

/**
 * 用药·台账：服药打卡 + 记录·提醒 + 共照课堂。
 */
class MedLedgerFragment : Fragment() {

    /**
     * Each entry pairs a period bar view, its detail container and the period label. The label is
     * shown on the bar and is also the key passed to medsFor and to MedicineStore's check-in
     * calls, so it must match the strings in medsFor. The list order sets the display order and
     * decides which period onMedicineDataChanged opens first.
     */
    private val periods = listOf(
        Triple(R.id.med_bar_morning, R.id.med_detail_morning, PERIOD_MORNING),
        Triple(R.id.med_bar_noon, R.id.med_detail_noon, PERIOD_NOON),
        Triple(R.id.med_bar_evening, R.id.med_detail_evening, PERIOD_EVENING),
        Triple(R.id.med_bar_night, R.id.med_detail_night, PERIOD_NIGHT)
    )

    /**
     * The content child of the wrapped page. It is null until onViewCreated, and onResume and
     * onHiddenChanged test it before refreshing.
     */
    private var contentRoot: View? = null

    /**
     * selectSegment writes this before it looks for views, so a tab chosen before the view exists
     * is applied by onViewCreated.
     */
    private var activeSegment = SEG_MED
    /**
     * Label of the one period whose detail list is open, or null when all are collapsed.
     */
    private var expandedPeriod: String? = null

    /**
     * The inflated layout is wrapped in a page background. onViewCreated depends on the wrapper
     * being a FrameLayout that holds this layout as its second child.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_med_ledger, container, false)
        return TabPageBackground.wrap(view, R.drawable.bg_tab_checkin)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the wrapper is not a FrameLayout. All later view lookups search under
        // this child.
        contentRoot = (view as FrameLayout).getChildAt(1)

        TabPromoCard.attach(
            contentRoot!!.findViewById<LinearLayout>(R.id.med_ledger_scroll_root),
            R.drawable.img_tab_promo_checkin,
            R.string.tab_promo_med_ledger_title,
            R.string.tab_promo_med_ledger_subtitle
        )

        // These listeners can only be bound after contentRoot is set. They are bound once per view
        // and later reads only repaint.
        bindSegments()
        bindMedSection()
        bindRecordsSection()

        // On recreation the FragmentManager restores the child fragments itself, so adding them
        // again would stack duplicates into the same containers.
        if (savedInstanceState == null) {
            ChildFragmentHost(this, R.id.med_ledger_add_container).show("embed_med_add") {
                MedicationFragment().apply {
                    arguments = Bundle().apply { putBoolean(TabEmbedScrollHelper.ARG_TAB_EMBED, true) }
                }
            }
            ChildFragmentHost(this, R.id.med_ledger_lessons_container).show("embed_lessons") {
                GuidelinesFragment()
            }
        }

        // Shows the stored tab, which is SEG_MED on first creation, then fills both sections from
        // the stores.
        selectSegment(activeSegment)
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        contentRoot?.let { refreshAll() }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a fragment through a hide/show transaction does not call onResume, so data
        // changed elsewhere is reloaded here.
        if (!hidden && contentRoot != null) refreshAll()
    }

    /**
     * Marks one tab header selected and shows only its panel. For example, SEG_RECORDS selects
     * ml_seg_records, makes ml_panel_records visible and hides the med panel and the lessons
     * container. A value outside 0–2 hides all three panels.
     */
    fun selectSegment(segment: Int) {
        activeSegment = segment
        val root = contentRoot ?: return
        root.findViewById<TextView>(R.id.ml_seg_med).isSelected = segment == SEG_MED
        root.findViewById<TextView>(R.id.ml_seg_records).isSelected = segment == SEG_RECORDS
        root.findViewById<TextView>(R.id.ml_seg_lessons).isSelected = segment == SEG_LESSONS
        root.findViewById<View>(R.id.ml_panel_med).visibility =
            if (segment == SEG_MED) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.ml_panel_records).visibility =
            if (segment == SEG_RECORDS) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.med_ledger_lessons_container).visibility =
            if (segment == SEG_LESSONS) View.VISIBLE else View.GONE
    }

    /**
     * Public hook that dereferences contentRoot, so it must only be called while the view exists.
     * refreshMedSection repaints with the old expansion, then the first period with medicine is
     * opened and the bars are repainted. If only noon and bedtime medicines exist, 午间 opens; with
     * no medicine at all, every period collapses.
     */
    fun onMedicineDataChanged() {
        refreshMedSection()
        // Expand the first period that has any medicine
        expandedPeriod = periods.firstOrNull { medsFor(it.third).isNotEmpty() }?.third
        refreshMedPeriods()
    }

    private fun bindSegments() {
        val root = contentRoot!!
        root.findViewById<View>(R.id.ml_seg_med).setOnClickListener { selectSegment(SEG_MED) }
        root.findViewById<View>(R.id.ml_seg_records).setOnClickListener { selectSegment(SEG_RECORDS) }
        root.findViewById<View>(R.id.ml_seg_lessons).setOnClickListener { selectSegment(SEG_LESSONS) }
    }

    private fun bindMedSection() {
        val root = contentRoot!!
        // The reminder card and the reminder banner both open the same settings screen.
        root.findViewById<View>(R.id.ml_card_reminder).setOnClickListener {
            startActivity(Intent(requireContext(), MedReminderSettingsActivity::class.java))
        }
        root.findViewById<View>(R.id.ml_med_reminder_banner).setOnClickListener {
            startActivity(Intent(requireContext(), MedReminderSettingsActivity::class.java))
        }
        root.findViewById<View>(R.id.ml_card_report).setOnClickListener {
            startActivity(Intent(requireContext(), MedCheckinReportActivity::class.java))
        }
        // Tapping the open bar closes it and tapping another bar switches to it, so at most one
        // detail list is visible.
        periods.forEach { (barId, _, period) ->
            root.findViewById<View>(barId).findViewById<TextView>(R.id.period_label).text = period
            root.findViewById<View>(barId).setOnClickListener {
                expandedPeriod = if (expandedPeriod == period) null else period
                refreshMedPeriods()
            }
        }
    }

    private fun bindRecordsSection() {
        val root = contentRoot!!
        root.findViewById<View>(R.id.ml_vitals_card).setOnClickListener {
            startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
        }
        root.findViewById<View>(R.id.ml_diet_card).setOnClickListener {
            startActivity(Intent(requireContext(), DietWellnessActivity::class.java))
        }
        root.findViewById<View>(R.id.ml_btn_fall).setOnClickListener {
            startActivity(Intent(requireContext(), FallAssessmentActivity::class.java))
        }
        root.findViewById<View>(R.id.ml_btn_cog).setOnClickListener {
            startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java))
        }
        root.findViewById<View>(R.id.ml_btn_abnormal).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
        // Advances the tip in TipStore, then reloads the card from TipStore.today().
        root.findViewById<View>(R.id.ml_tip_change).setOnClickListener {
            TipStore.nextOne()
            refreshTipCard()
        }
        // Whitespace-only input shows the hint toast and saves nothing. Otherwise the note is
        // stored with fixed mood, appetite and self-care values, the input is cleared and the
        // history list is rebuilt.
        root.findViewById<View>(R.id.ml_obs_save).setOnClickListener {
            val input = contentRoot!!.findViewById<EditText>(R.id.ml_obs_input)
            val text = input.text.toString().trim()
            if (text.isEmpty()) {
                Toast.makeText(requireContext(), R.string.journal_observation_input_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            ObservationStore.add(
                ObservationStore.Observation(mood = "平静", appetite = "正常", selfCare = "可自理", note = text)
            )
            input.setText("")
            Toast.makeText(requireContext(), R.string.journal_toast_saved, Toast.LENGTH_SHORT).show()
            refreshObservationHistory()
        }
    }

    /**
     * Every refresh re-queries the stores, so the page shows whatever they hold at this moment.
     */
    private fun refreshAll() {
        refreshMedSection()
        refreshRecordsSection()
    }

    private fun refreshMedSection() {
        val root = contentRoot!!
        val todayVal = root.findViewById<TextView>(R.id.ml_med_today)
        val weekVal = root.findViewById<TextView>(R.id.ml_med_week)
        val banner = root.findViewById<TextView>(R.id.ml_med_reminder_banner)

        // With no medicine due today, both overview lines show the empty texts and the banner is
        // hidden. Otherwise, with 2 of 5 doses checked, the today line is formatted from (2, 5),
        // the week line shows MedCheckinStats' average, and the banner reports whether reminders
        // are on.
        val total = MedicineStore.getTodayTotalCount()
        val checked = MedicineStore.getTodayCheckedCount()
        if (total == 0) {
            todayVal.setText(R.string.checkin_overview_empty)
            weekVal.setText(R.string.checkin_overview_empty_hint)
            banner.visibility = View.GONE
        } else {
            todayVal.text = getString(R.string.checkin_overview_today_fmt, checked, total)
            val weekPct = MedCheckinStats.weekAverageRate()
            weekVal.text = getString(R.string.checkin_overview_week_fmt, weekPct)
            banner.visibility = View.VISIBLE
            banner.setText(
                if (MedReminderPrefs.isEnabled()) R.string.checkin_reminder_status_on
                else R.string.checkin_reminder_status_off
            )
        }
        // The period bars are repainted even when nothing is due, so their counts stay in step
        // with the list.
        refreshMedPeriods()
    }

    /**
     * Collapsed detail containers are only hidden and keep their old rows. Only the expanded one
     * is rebuilt here.
     */
    private fun refreshMedPeriods() {
        periods.forEach { (barId, detailId, period) ->
            val meds = medsFor(period)
            val root = contentRoot!!
            val summary = root.findViewById<View>(barId).findViewById<TextView>(R.id.period_summary)
            summary.text = if (meds.isEmpty()) {
                getString(R.string.pill_period_empty)
            } else {
                getString(R.string.med_bag_period_count_fmt, meds.size)
            }

            val detail = root.findViewById<LinearLayout>(detailId)
            val expanded = expandedPeriod == period
            detail.visibility = if (expanded) View.VISIBLE else View.GONE
            if (expanded) fillDetail(detail, period, meds)
        }
    }

    /**
     * Re-filters the full medicine list on each call. A medicine with several period flags appears
     * under each of those periods, and an unknown label matches nothing.
     */
    private fun medsFor(period: String): List<MedicineStore.MedicineItem> =
        MedicineStore.getMedicineList().filter {
            when (period) {
                PERIOD_MORNING -> it.periodMorning
                PERIOD_NOON -> it.periodNoon
                PERIOD_EVENING -> it.periodEvening
                PERIOD_NIGHT -> it.periodNight
                else -> false
            }
        }

    /**
     * Clears the container and inflates one row per medicine. The check mark shows when
     * MedicineStore reports that medicine checked for this period.
     */
    private fun fillDetail(container: LinearLayout, period: String, meds: List<MedicineStore.MedicineItem>) {
        container.removeAllViews()
        meds.forEach { med ->
            val itemView = layoutInflater.inflate(R.layout.item_medicine_checkin, container, false)
            itemView.findViewById<TextView>(R.id.medicine_name).text = med.name
            itemView.findViewById<TextView>(R.id.medicine_dosage).text = med.dosage
            val check = itemView.findViewById<ImageView>(R.id.checkbox_check)
            val done = MedicineStore.isPeriodChecked(med.id, period)
            check.visibility = if (done) View.VISIBLE else View.GONE
            // Toggling calls refreshMedSection, which updates today's count and rebuilds this same
            // container while the period stays expanded, so the row is replaced rather than
            // changed in place.
            itemView.setOnClickListener {
                MedicineStore.toggleCheckin(med.id, period)
                refreshMedSection()
            }
            container.addView(itemView)
        }
    }

    private fun refreshRecordsSection() {
        // The first entry of each history is the one shown. A blood-pressure line needs both
        // systolic and diastolic values, otherwise the empty text appears.
        val bp = VitalsStore.getHistoryByType("bp").firstOrNull()
        val glu = VitalsStore.getHistoryByType("glucose").firstOrNull()
        val root = contentRoot!!
        root.findViewById<TextView>(R.id.ml_vitals_bp_text).text =
            if (bp?.systolic != null && bp.diastolic != null) {
                "最新血压：${bp.systolic}/${bp.diastolic} mmHg"
            } else {
                getString(R.string.med_ledger_vitals_bp_empty)
            }
        root.findViewById<TextView>(R.id.ml_vitals_glu_text).text =
            if (glu?.glucose != null) {
                "最新血糖：${String.format("%.1f", glu.glucose)} mmol/L"
            } else {
                getString(R.string.med_ledger_vitals_glu_empty)
            }

        // Water, the first diet record and the first sleep record make up one summary line. Each
        // missing record has its own fallback wording, for example "饮水 0ml · 未记饮食 · 未记睡眠（点击录入）".
        val waterMl = WaterIntakeStore.getTodayWaterMl()
        val diet = DietStore.getAllDietRecords().firstOrNull()
        val sleep = DietStore.getAllSleepRecords().firstOrNull()
        val dietText = if (diet == null) "未记饮食" else "${diet.mealType}·${diet.appetite}"
        val sleepText = if (sleep == null) "未记睡眠" else "睡眠 ${sleep.hours}h"
        root.findViewById<TextView>(R.id.ml_diet_summary_text).text =
            "饮水 ${waterMl}ml · $dietText · $sleepText（点击录入）"

        refreshTipCard()
        refreshObservationHistory()
    }

    /**
     * With no tip, the empty title appears and the description is blanked. Otherwise the icon and
     * title are joined by a space and trimmed, so a blank icon leaves no leading space.
     */
    private fun refreshTipCard() {
        val tip = TipStore.today()
        val root = contentRoot!!
        val title = root.findViewById<TextView>(R.id.ml_tip_title)
        val desc = root.findViewById<TextView>(R.id.ml_tip_desc)
        if (tip == null) {
            title.setText(R.string.journal_tip_empty)
            desc.text = ""
        } else {
            title.text = listOf(tip.icon, tip.title).joinToString(" ").trim()
            desc.text = tip.desc
        }
    }

    /**
     * Shows at most the first five observations in the order the store returns them. The list is
     * rebuilt from scratch each time.
     */
    private fun refreshObservationHistory() {
        val items = ObservationStore.getAll().take(5)
        val list = contentRoot!!.findViewById<LinearLayout>(R.id.ml_obs_history_list)
        list.removeAllViews()
        // With no observations, a single gray placeholder line takes the place of the list.
        if (items.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                setText(R.string.journal_history_subtitle)
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_gray))
            }
            list.addView(empty)
            return
        }
        items.forEach { obs ->
            list.addView(
                TextView(requireContext()).apply {
                    // Each row is the entry's date and its note, or mood/appetite when the note is
                    // blank.
                    text = "${ObservationStore.getDateStringOf(obs.createdAt)} · ${obs.note.ifBlank { "${obs.mood}/${obs.appetite}" }}"
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
                    setPadding(0, 6, 0, 6)
                }
            )
        }
    }

    /**
     * Tab indexes are passed to selectSegment. The period constants hold the same strings as the
     * labels in periods and medsFor.
     */
    companion object {
        const val SEG_MED = 0
        const val SEG_RECORDS = 1
        const val SEG_LESSONS = 2
        const val PERIOD_MORNING = "早晨"
        const val PERIOD_NOON = "午间"
        const val PERIOD_EVENING = "晚间"
        const val PERIOD_NIGHT = "睡前"
    }
}
