/*
 * Builds a daily care checklist screen for one elder. It shows a header with the name, the date,
 * the latest ADL assessment and a combined progress bar, then one collapsible card per care
 * period, then the companion schedule and a rotating quote. The data comes from several stores and
 * from the activity-scoped HomeTaskViewModel. Row toggles, bottom-sheet results, task list
 * changes, resume and unhide all lead back to refreshAll, which rewrites the header and rebuilds
 * every period card from scratch. contentRoot must be set in onViewCreated before any refresh
 * runs, and expandedPeriods is the only UI state kept between rebuilds.
 */
package com.solnotro.carerecord.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.google.android.material.card.MaterialCardView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.adl.AdlAssessmentActivity
import com.solnotro.carerecord.ui.main.home.HandoverActivity
import com.solnotro.carerecord.ui.main.home.HomeTaskViewModel
import com.solnotro.carerecord.ui.main.home.TaskBean
import com.solnotro.carerecord.ui.main.today.CompanionEntryBottomSheet
import com.solnotro.carerecord.ui.main.today.QuickCareNoteBottomSheet
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.AdlCarePlanEngine
import com.solnotro.carerecord.util.AdlCarePlanEngine.CarePeriod
import com.solnotro.carerecord.util.AdlCarePlanStore
import com.solnotro.carerecord.util.EncStore
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.ProfileStore
import com.solnotro.carerecord.util.ScheduleStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders prescription items, user-added custom items and routine tasks side by side, and writes
 * toggles back to the store or view model that owns each kind of row.
 */
class CareSheetFragment : Fragment() {

    /**
     * Scoped to the host activity, so any screen sharing that activity sees the same task list;
     * changes to its tasks LiveData trigger a full refresh here.
     */
    private val taskViewModel: HomeTaskViewModel by activityViewModels()
    /**
     * Content view inside the background wrapper; every findViewById in this class goes through
     * it, so it must be assigned before any refresh method runs.
     */
    private lateinit var contentRoot: View
    /**
     * Periods whose cards currently show their rows; starts with MORNING only, is kept across
     * renderPeriods calls, and is never written to savedInstanceState here.
     */
    private val expandedPeriods = mutableSetOf(CarePeriod.MORNING)

    /**
     * The inflated page is handed to TabPageBackground.wrap, and the wrapper is what the fragment
     * returns as its view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        TabPageBackground.wrap(
            inflater.inflate(R.layout.fragment_care_sheet, container, false),
            R.drawable.bg_tab_duty
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Relies on the wrapper being a FrameLayout whose second child is the inflated page; a
        // different wrapper structure makes this cast or index fail.
        contentRoot = (view as FrameLayout).getChildAt(1)
        TabPromoCard.attach(
            contentRoot.findViewById(R.id.care_sheet_scroll_root),
            R.drawable.img_tab_promo_duty,
            R.string.tab_promo_care_sheet_title,
            R.string.tab_promo_care_sheet_subtitle
        )
        bindButtons(contentRoot)

        // The companion sheet only changes schedules, so only the companion and quote section is
        // redrawn; the listener is tied to the view lifecycle and is dropped with the view.
        parentFragmentManager.setFragmentResultListener("companion_entry_result", viewLifecycleOwner) { _, _ ->
            refreshCompanionAndQuote()
        }
        // A quick note can change checklist state, so everything is redrawn.
        parentFragmentManager.setFragmentResultListener("quick_care_note_result", viewLifecycleOwner) { _, _ ->
            refreshAll()
        }
        // Routine rows rely on this observer to redraw after toggleTask, because their click
        // handler does not refresh by itself.
        taskViewModel.tasks.observe(viewLifecycleOwner) { refreshAll() }
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes made in the launched assessment, handover or care plan screens on
        // return; the guard keeps the lateinit field from being read before it is assigned.
        if (::contentRoot.isInitialized) refreshAll()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show and hide transactions do not call onResume, so the screen refreshes here when it
        // becomes visible again.
        if (!hidden && ::contentRoot.isInitialized) refreshAll()
    }

    private fun bindButtons(root: View) {
        root.findViewById<View>(R.id.cs_btn_adl_assess).setOnClickListener {
            startActivity(Intent(requireContext(), AdlAssessmentActivity::class.java))
        }
        root.findViewById<View>(R.id.cs_btn_add_custom).setOnClickListener {
            showAddCustomItemDialog()
        }
        root.findViewById<View>(R.id.cs_companion_row).setOnClickListener {
            CompanionEntryBottomSheet.show(parentFragmentManager)
        }
        root.findViewById<View>(R.id.cs_quote_row).setOnClickListener {
            // Advances the quote selection before redrawing, so each tap shows the next quote.
            EncStore.nextOne()
            refreshCompanionAndQuote()
        }
        root.findViewById<View>(R.id.cs_bar_quick_note).setOnClickListener {
            QuickCareNoteBottomSheet.show(parentFragmentManager)
        }
        root.findViewById<View>(R.id.cs_bar_handover).setOnClickListener {
            startActivity(Intent(requireContext(), HandoverActivity::class.java))
        }
        root.findViewById<View>(R.id.cs_bar_care_plan).setOnClickListener {
            startActivity(Intent(requireContext(), AdlAssessmentActivity::class.java).putExtra(AdlAssessmentActivity.EXTRA_SHOW_RESULT, true))
        }
    }

    /**
     * Public entry point that also runs from dialog and row callbacks; the isAdded check stops
     * getString and requireContext from running once the fragment is detached.
     */
    fun refreshAll() {
        if (!isAdded) return
        refreshHeaderAndAdlCard()
        renderPeriods()
        refreshCompanionAndQuote()
    }

    private fun refreshHeaderAndAdlCard() {
        // A blank stored name falls back to the placeholder string.
        val name = ProfileStore.getName().ifBlank { getString(R.string.duty_elder_placeholder) }
        contentRoot.findViewById<TextView>(R.id.cs_elder_name).text = name
        // Formatted with the China locale, including the full weekday name, and recomputed on
        // every refresh.
        contentRoot.findViewById<TextView>(R.id.cs_date_text).text =
            SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(Date())

        val latest = AdlCarePlanStore.getLatestAssessment()
        val scoreLabel = contentRoot.findViewById<TextView>(R.id.cs_adl_score_text)
        val syncBadge = contentRoot.findViewById<TextView>(R.id.cs_sync_badge)
        val btnAssess = contentRoot.findViewById<TextView>(R.id.cs_btn_adl_assess)
        if (latest == null) {
            scoreLabel.setText(R.string.care_sheet_adl_unassessed)
            syncBadge.visibility = View.GONE
            btnAssess.setText(R.string.care_sheet_adl_btn_start)
        } else {
            val levelName = latest.level.label
            scoreLabel.text = getString(
                R.string.care_sheet_adl_score_fmt,
                latest.totalScore,
                levelName
            )
            btnAssess.setText(R.string.care_sheet_adl_btn_update)
            // A receipt is shown only when the state is SYNCED and the receipt id is non-blank.
            // Any other case, including SYNCED with a blank id, shows the pending text, and the
            // badge stays visible either way.
            if (latest.syncState == AdlCarePlanEngine.SYNC_SYNCED && latest.syncReceiptId.isNotBlank()) {
                syncBadge.text = getString(R.string.adl_sync_synced_fmt, latest.syncReceiptId)
                syncBadge.visibility = View.VISIBLE
            } else {
                syncBadge.setText(R.string.adl_sync_pending)
                syncBadge.visibility = View.VISIBLE
            }
        }

        val items = AdlCarePlanStore.getPrescriptionItems()
        val completedIds = AdlCarePlanStore.getTodayCompletedIds()
        val tasks: List<TaskBean> = taskViewModel.tasks.value ?: emptyList()
        // Counts every routine task in the list, including any past index 7 that renderPeriods
        // never shows. For example, 5 items with 2 done plus 8 tasks with 3 checked gives 5 of 13.
        val doneCount = items.count { completedIds.contains(it.id) } + tasks.count { it.isChecked }
        val totalCount = items.size + tasks.size
        val bar = contentRoot.findViewById<ProgressBar>(R.id.cs_adl_progress_bar)
        // Max is clamped to at least 1, so an empty plan gives an empty bar instead of max 0; the
        // label still reads 0 and 0.
        bar.max = totalCount.coerceAtLeast(1)
        bar.progress = doneCount
        contentRoot.findViewById<TextView>(R.id.cs_adl_progress_label)
            .text = getString(R.string.care_sheet_adl_progress_fmt, doneCount, totalCount)
    }

    private fun renderPeriods() {
        val container = contentRoot.findViewById<LinearLayout>(R.id.cs_periods_container)
        // Cards are rebuilt rather than reused, so each click handler captures the current period,
        // item and index.
        container.removeAllViews()
        val items = AdlCarePlanStore.getPrescriptionItems()
        val completedIds = AdlCarePlanStore.getTodayCompletedIds()
        val tasks: List<TaskBean> = taskViewModel.tasks.value ?: emptyList()
        // Indices into the routine task list shown under each period
        val indexByPeriod = mapOf(
            CarePeriod.MORNING to listOf(0, 1),
            CarePeriod.DAYTIME to listOf(2, 3),
            CarePeriod.EVENING to listOf(4, 5),
            CarePeriod.NIGHT to listOf(6, 7)
        )

        CarePeriod.entries.forEach { period ->
            val periodItems = items.filter { it.period == period }
            // Indices past the end of the task list are dropped, so a list of 5 tasks leaves
            // EVENING with index 4 only and NIGHT with none.
            val taskIndices = indexByPeriod[period].orEmpty().filter { it in tasks.indices }
            val periodDone = periodItems.count { completedIds.contains(it.id) }
            val periodDoneTasks = taskIndices.count { tasks[it].isChecked }

            val card = MaterialCardView(requireContext()).apply {
                // Multiplying by density turns dp values into pixels, here a 14 dp corner radius.
                radius = resources.displayMetrics.density * 14f
                cardElevation = 0f
                strokeWidth = (1 * resources.displayMetrics.density).toInt()
                strokeColor = ContextCompat.getColor(requireContext(), R.color.hairline_divider)
                setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_translucent))
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.bottomMargin = (10 * resources.displayMetrics.density).toInt()
                layoutParams = lp
            }

            val inner = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                val pad = (14 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            }

            val header = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            header.addView(
                TextView(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    text = period.label
                    textSize = 16f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
                }
            )
            header.addView(
                TextView(requireContext()).apply {
                    // Done and total counts combine both row kinds. For example, 3 items with 1
                    // done plus 2 tasks with 1 checked passes 2 and 5 to the format string.
                    text = getString(R.string.care_sheet_period_count_fmt, periodDone + periodDoneTasks, periodItems.size + taskIndices.size)
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.secondary_dark))
                    setPadding(0, 0, (10 * resources.displayMetrics.density).toInt(), 0)
                }
            )
            // Read once per render, so the arrow and the row visibility below always agree.
            val expanded = expandedPeriods.contains(period)
            header.addView(
                TextView(requireContext()).apply {
                    text = if (expanded) "▾" else "▸"
                    textSize = 16f
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
                }
            )
            header.setOnClickListener {
                // Flips this period's membership, then rebuilds all cards so the arrow and rows
                // follow.
                if (expandedPeriods.contains(period)) expandedPeriods.remove(period) else expandedPeriods.add(period)
                renderPeriods()
            }
            inner.addView(header)

            if (expanded) {
                // Computed for every expanded period, but the chip appears only when any medicine
                // exists; zero pending shows the done text instead of a count.
                val medsPending = pendingMedsFor(period)
                if (MedicineStore.hasMedicines()) {
                    val medChip = TextView(requireContext()).apply {
                        text = if (medsPending > 0) {
                            getString(R.string.care_sheet_med_chip_fmt, medsPending)
                        } else {
                            getString(R.string.care_sheet_med_chip_done)
                        }
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
                        setBackgroundResource(R.drawable.bg_paper_cream)
                        val pad = (10 * resources.displayMetrics.density).toInt()
                        val vpad = (6 * resources.displayMetrics.density).toInt()
                        setPadding(pad, vpad, pad, vpad)
                        val lp = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        lp.topMargin = (8 * resources.displayMetrics.density).toInt()
                        lp.bottomMargin = (4 * resources.displayMetrics.density).toInt()
                        layoutParams = lp
                        // The tap does nothing unless the host activity is MainActivity.
                        setOnClickListener { (activity as? MainActivity)?.navigateToCheckin() }
                    }
                    inner.addView(medChip)
                }

                periodItems.forEach { item ->
                    val row = layoutInflater.inflate(R.layout.item_care_sheet_row, inner, false)
                    val done = completedIds.contains(item.id)
                    bindChecklistRow(
                        row = row,
                        title = item.title,
                        detail = item.detail,
                        tagRes = if (item.isCustomAdded) R.string.care_sheet_tag_custom else R.string.care_sheet_tag_adl,
                        checked = done
                    ) {
                        // The toggle is stored first, then a full refresh updates the row, the
                        // period count and the header progress together.
                        AdlCarePlanStore.toggleCareItem(item.id)
                        refreshAll()
                    }
                    inner.addView(row)
                }
                taskIndices.forEach { index ->
                    val task = tasks[index]
                    val row = layoutInflater.inflate(R.layout.item_care_sheet_row, inner, false)
                    // Routine tasks carry a string resource, not text, and are always bound with
                    // an empty detail.
                    val title = getString(task.titleRes)
                    bindChecklistRow(
                        row = row,
                        title = title,
                        detail = "",
                        tagRes = R.string.care_sheet_tag_routine,
                        checked = task.isChecked
                    ) {
                        // Only flips the task in the view model; the tasks observer set in
                        // onViewCreated then redraws the screen.
                        taskViewModel.toggleTask(index)
                    }
                    inner.addView(row)
                }
            }

            card.addView(inner)
            container.addView(card)
        }
    }

    /**
     * Fills one inflated checklist row. Checked rows get the checked box background, a visible
     * tick and a dimmed title, and the whole row acts as the toggle target.
     */
    private fun bindChecklistRow(
        row: View,
        title: String,
        detail: String,
        tagRes: Int,
        checked: Boolean,
        onToggle: () -> Unit
    ) {
        val box = row.findViewById<View>(R.id.cs_checkbox_box)
        val tick = row.findViewById<ImageView>(R.id.cs_checkbox_tick)
        val titleView = row.findViewById<TextView>(R.id.cs_item_title)
        val detailView = row.findViewById<TextView>(R.id.cs_item_detail)
        val tagView = row.findViewById<TextView>(R.id.cs_item_tag)
        titleView.text = title
        tagView.setText(tagRes)
        // A blank detail hides the line entirely, which is always the case for routine tasks.
        if (detail.isNotBlank()) {
            detailView.visibility = View.VISIBLE
            detailView.text = detail
        } else {
            detailView.visibility = View.GONE
        }
        if (checked) {
            box.setBackgroundResource(R.drawable.bg_checkbox_checked)
            tick.visibility = View.VISIBLE
            titleView.alpha = 0.55f
        } else {
            box.setBackgroundResource(R.drawable.bg_checkbox_unchecked)
            tick.visibility = View.GONE
            titleView.alpha = 1f
        }
        row.setOnClickListener { onToggle() }
    }

    private fun pendingMedsFor(period: CarePeriod): Int {
        // Maps each period to the key string passed to isPeriodChecked; the same strings choose
        // which schedule flag to test below.
        val periodName = when (period) {
            CarePeriod.MORNING -> MedLedgerFragment.PERIOD_MORNING
            CarePeriod.DAYTIME -> MedLedgerFragment.PERIOD_NOON
            CarePeriod.EVENING -> MedLedgerFragment.PERIOD_EVENING
            CarePeriod.NIGHT -> MedLedgerFragment.PERIOD_NIGHT
        }
        // Counts medicines scheduled in this period with no check recorded for it. For example,
        // two morning medicines with one checked gives 1. The else branch cannot be reached,
        // because periodName is always one of the four keys.
        return MedicineStore.getMedicineList().count { m ->
            val periodHas = when (periodName) {
                MedLedgerFragment.PERIOD_MORNING -> m.periodMorning
                MedLedgerFragment.PERIOD_NOON -> m.periodNoon
                MedLedgerFragment.PERIOD_EVENING -> m.periodEvening
                MedLedgerFragment.PERIOD_NIGHT -> m.periodNight
                else -> false
            }
            periodHas && !MedicineStore.isPeriodChecked(m.id, periodName)
        }
    }

    private fun refreshCompanionAndQuote() {
        val todaySchedules = ScheduleStore.getTodaySchedules()
        contentRoot.findViewById<TextView>(R.id.cs_companion_text).text =
            if (todaySchedules.isEmpty()) {
                getString(R.string.today_companion_empty)
            } else {
                // Each schedule becomes caregiver name followed by the shift in parentheses,
                // joined with the enumeration comma.
                todaySchedules.joinToString("、") { "${it.caregiverName}(${it.shift})" }
            }
        val quote = contentRoot.findViewById<TextView>(R.id.cs_quote_text)
        // Falls back to the empty-quote string when no quote is available today.
        quote.text = EncStore.today()?.text ?: getString(R.string.today_quote_empty)
    }

    private fun showAddCustomItemDialog() {
        val ctx = requireContext()
        // The whole dialog body is built in code: a row of period chips above title and detail
        // inputs.
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (18 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 8)
        }
        val titleInput = EditText(ctx).apply {
            setHint(R.string.care_custom_hint_title)
            setTextColor(ContextCompat.getColor(ctx, R.color.text_dark))
        }
        val detailInput = EditText(ctx).apply {
            setHint(R.string.care_custom_hint_detail)
            setTextColor(ContextCompat.getColor(ctx, R.color.text_dark))
        }
        // Captured by the chip click handlers and the OK handler, so the last chip tapped decides
        // where the item is added.
        var selectedPeriod = CarePeriod.DAYTIME
        // The periods array and periodViews share indices, and syncPeriods relies on that match.
        val periods = CarePeriod.values()
        val periodRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val periodViews = periods.map { p ->
            TextView(ctx).apply {
                text = p.label
                textSize = 12f
                val pad = (10 * resources.displayMetrics.density).toInt()
                val vpad = (6 * resources.displayMetrics.density).toInt()
                setPadding(pad, vpad, pad, vpad)
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // This margin is 12 raw pixels and is not scaled by density like the padding
                // above.
                lp.marginEnd = 12
                layoutParams = lp
            }
        }
        // Repaints every chip: the selected one gets the selected background and white text, the
        // rest the unselected style.
        fun syncPeriods() {
            periodViews.forEachIndexed { i, tv ->
                val sel = periods[i] == selectedPeriod
                tv.setBackgroundResource(if (sel) R.drawable.bg_records_chip_selected else R.drawable.bg_records_chip_unselected)
                tv.setTextColor(
                    ContextCompat.getColor(ctx, if (sel) R.color.white else R.color.text_dark)
                )
            }
        }
        periodViews.forEachIndexed { i, tv ->
            tv.setOnClickListener {
                selectedPeriod = periods[i]
                syncPeriods()
            }
            periodRow.addView(tv)
        }
        // Initial paint, so DAYTIME appears selected before any tap.
        syncPeriods()
        container.addView(periodRow)
        container.addView(titleInput)
        container.addView(detailInput)

        AlertDialog.Builder(ctx)
            .setTitle(R.string.care_custom_dialog_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val title = titleInput.text.toString().trim()
                // A blank title shows a toast and adds nothing; the dialog still closes on OK, so
                // the typed text is lost.
                if (title.isBlank()) {
                    Toast.makeText(ctx, R.string.care_custom_title_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The detail may be an empty string, in which case the row later hides its detail
                // line.
                AdlCarePlanStore.addUserCareItem(
                    selectedPeriod,
                    title,
                    detailInput.text.toString().trim()
                )
                // Expands the chosen period so the new item is visible after the refresh that
                // follows.
                expandedPeriods.add(selectedPeriod)
                Toast.makeText(ctx, R.string.care_custom_added, Toast.LENGTH_SHORT).show()
                refreshAll()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
