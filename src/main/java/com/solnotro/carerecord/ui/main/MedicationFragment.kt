/*
 * Lets a user add a medicine with a name, dosage, days, notes and one or more periods of the day.
 * When shown on its own, it also lists medicines under four period cards, where tapping a row
 * toggles today's check-in for that period. The "tab_embed_in_parent_scroll" argument picks the
 * mode in onViewCreated: embedded mode hides the header and period cards and keeps only the add
 * form, while standalone mode also wires and fills the cards. The four selection flags are the
 * state shared by the chips, onSave and resetAddForm. MedicineStore holds medicines and check-ins,
 * and every refresh reads it again rather than caching. After a save, reminders are rescheduled
 * and either the parent MedLedgerFragment or this fragment's own cards are refreshed.
 */
package com.solnotro.carerecord.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.widget.TabEmbedScrollHelper
import com.solnotro.carerecord.util.MedReminderScheduler
import com.solnotro.carerecord.util.MedicineStore

class MedicationFragment : Fragment() {

    /**
     * Period choices for the add form. Only chip taps and resetAddForm change them, and onSave
     * copies them into the new item.
     */
    private var morningSelected = false
    private var noonSelected = false
    private var eveningSelected = false
    private var nightSelected = false

    /**
     * Written by card taps and collapseAllPeriods; what a card tap does next is decided by the
     * list container's visibility, not by these flags.
     */
    private var morningExpanded = false
    private var noonExpanded = false
    private var eveningExpanded = false
    private var nightExpanded = false

    /**
     * Bound once in bindViews. It must run before bindAddCard and before any refresh, because
     * those touch these lateinit fields.
     */
    private lateinit var addCard: View
    private lateinit var toggleBtn: TextView
    private lateinit var etName: EditText
    private lateinit var etDosage: EditText
    private lateinit var etDays: EditText
    private lateinit var etNotes: EditText
    private lateinit var chipMorning: TextView
    private lateinit var chipNoon: TextView
    private lateinit var chipEvening: TextView
    private lateinit var chipNight: TextView
    private lateinit var headerStats: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation goes through TabEmbedScrollHelper along with the fragment's arguments, so one
        // layout serves both standalone and embedded use.
        return TabEmbedScrollHelper.inflateForTabEmbed(
            inflater, container, R.layout.fragment_medication, arguments
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabEmbedScrollHelper.applyIfEmbedded(this)
        // bindViews must come first, because bindAddCard sets listeners on the chips it assigns.
        bindViews(view)
        bindAddCard(view)
        // In embedded mode the period cards never get click listeners and are hidden instead.
        if (!isTabEmbedded()) {
            bindPeriodCards(view)
            refreshPeriodCards()
            updateHeaderStats()
        } else {
            hideEmbeddedDuplicateUi(view)
        }
    }

    /**
     * Only an explicit true counts; missing arguments or a missing key mean standalone.
     */
    private fun isTabEmbedded(): Boolean =
        arguments?.getBoolean(TabEmbedScrollHelper.ARG_TAB_EMBED) == true

    private fun hideEmbeddedDuplicateUi(view: View) {
        view.findViewById<View>(R.id.medication_header_card).visibility = View.GONE
        listOf(
            R.id.medication_period_morning,
            R.id.medication_period_noon,
            R.id.medication_period_evening,
            R.id.medication_period_night
        ).forEach { view.findViewById<View>(it).visibility = View.GONE }
        // With the header and period cards gone, pinning the add button's top to the parent and
        // clearing topToBottom moves it to the top of the layout. Assigning layoutParams back
        // makes the change take effect.
        val btnAdd = view.findViewById<View>(R.id.medication_btn_add)
        (btnAdd.layoutParams as ConstraintLayout.LayoutParams).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            topToBottom = ConstraintLayout.LayoutParams.UNSET
        }.also { btnAdd.layoutParams = it }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so that medicines or check-ins changed elsewhere show up;
        // refreshPeriodCards returns early if the view no longer exists.
        refreshPeriodCards()
        updateHeaderStats()
    }

    private fun bindViews(view: View) {
        addCard = view.findViewById(R.id.medication_add_card)
        toggleBtn = view.findViewById(R.id.medication_btn_toggle)
        etName = view.findViewById(R.id.add_et_name)
        etDosage = view.findViewById(R.id.add_et_dosage)
        etDays = view.findViewById(R.id.add_et_days)
        etNotes = view.findViewById(R.id.add_et_notes)
        chipMorning = view.findViewById(R.id.add_chip_morning)
        chipNoon = view.findViewById(R.id.add_chip_noon)
        chipEvening = view.findViewById(R.id.add_chip_evening)
        chipNight = view.findViewById(R.id.add_chip_night)
        headerStats = view.findViewById(R.id.medication_header_stats)

        // Always opens the form and shows the toggle with its collapse label; the toggle stays
        // hidden until this first open and again after each reset.
        view.findViewById<TextView>(R.id.medication_btn_add).setOnClickListener {
            addCard.visibility = View.VISIBLE
            toggleBtn.visibility = View.VISIBLE
            toggleBtn.text = getString(R.string.pill_toggle_collapse)
        }

        toggleBtn.setOnClickListener {
            // The card's visibility is the only open or closed state. Visible becomes GONE with
            // the expand label, and GONE becomes visible with the collapse label.
            val expanded = addCard.visibility == View.VISIBLE
            addCard.visibility = if (expanded) View.GONE else View.VISIBLE
            toggleBtn.text = getString(
                if (expanded) R.string.pill_toggle_expand else R.string.pill_toggle_collapse
            )
        }
    }

    private fun bindAddCard(view: View) {
        // Each chip flips only its own flag and restyles itself, so any mix of the four periods
        // can be chosen at once.
        chipMorning.setOnClickListener {
            morningSelected = !morningSelected
            applyChip(chipMorning, morningSelected)
        }
        chipNoon.setOnClickListener {
            noonSelected = !noonSelected
            applyChip(chipNoon, noonSelected)
        }
        chipEvening.setOnClickListener {
            eveningSelected = !eveningSelected
            applyChip(chipEvening, eveningSelected)
        }
        chipNight.setOnClickListener {
            nightSelected = !nightSelected
            applyChip(chipNight, nightSelected)
        }

        view.findViewById<Button>(R.id.add_btn_save).setOnClickListener { onSave() }
    }

    /**
     * Only styles the chip; callers must change the matching flag together with this call to keep
     * look and state in step.
     */
    private fun applyChip(chip: TextView, selected: Boolean) {
        if (selected) {
            chip.setBackgroundResource(R.drawable.bg_records_chip_selected)
            chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        } else {
            chip.setBackgroundResource(R.drawable.bg_records_chip_unselected)
            chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
        }
    }

    /**
     * Checks run in order: a blank trimmed name shows a toast and focuses the field, then at least
     * one period must be chosen. Dosage, days and notes may be empty, and days is stored as text
     * without being parsed.
     */
    private fun onSave() {
        val name = etName.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.pill_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        if (!morningSelected && !noonSelected && !eveningSelected && !nightSelected) {
            Toast.makeText(requireContext(), R.string.pill_toast_period_required, Toast.LENGTH_SHORT).show()
            return
        }
        val dosage = etDosage.text.toString().trim()
        val days = etDays.text.toString().trim()
        val notes = etNotes.text.toString().trim()

        MedicineStore.addMedicine(
            MedicineStore.MedicineItem(
                name = name,
                dosage = dosage,
                periodMorning = morningSelected,
                periodNoon = noonSelected,
                periodEvening = eveningSelected,
                periodNight = nightSelected,
                days = days,
                notes = notes
            )
        )

        Toast.makeText(requireContext(), R.string.pill_toast_saved, Toast.LENGTH_SHORT).show()
        // Runs after the item is stored, so the scheduler sees the new medicine. It uses the
        // application context rather than the fragment's.
        MedReminderScheduler.rescheduleAll(requireContext().applicationContext)
        resetAddForm()
        // The safe cast makes the parent refresh a no-op when the parent is missing or of another
        // type.
        if (isTabEmbedded()) {
            (parentFragment as? MedLedgerFragment)?.onMedicineDataChanged()
        } else {
            refreshPeriodCards()
            updateHeaderStats()
        }
    }

    /**
     * Puts the form back to its first state: fields are cleared, flags and chip styles are reset
     * together, and the card and toggle are hidden so only the add button shows.
     */
    private fun resetAddForm() {
        etName.setText("")
        etDosage.setText("")
        etDays.setText("")
        etNotes.setText("")
        morningSelected = false
        noonSelected = false
        eveningSelected = false
        nightSelected = false
        applyChip(chipMorning, false)
        applyChip(chipNoon, false)
        applyChip(chipEvening, false)
        applyChip(chipNight, false)
        addCard.visibility = View.GONE
        toggleBtn.visibility = View.GONE
    }

    private fun bindPeriodCards(view: View) {
        bindPeriodCardToggle(view, R.id.medication_period_morning, R.id.medication_period_morning_list, R.string.pill_period_morning)
        bindPeriodCardToggle(view, R.id.medication_period_noon, R.id.medication_period_noon_list, R.string.pill_period_noon)
        bindPeriodCardToggle(view, R.id.medication_period_evening, R.id.medication_period_evening_list, R.string.pill_period_evening)
        bindPeriodCardToggle(view, R.id.medication_period_night, R.id.medication_period_night_list, R.string.pill_period_night)
    }

    private fun bindPeriodCardToggle(root: View, cardId: Int, listId: Int, titleRes: Int) {
        // The list is looked up on each click, and its current visibility decides the flip. The
        // rows are rebuilt on every tap, collapsing included, so they always come from current
        // store data.
        root.findViewById<View>(cardId).setOnClickListener {
            val list = root.findViewById<LinearLayout>(listId)
            val expanded = list.visibility == View.VISIBLE
            when (cardId) {
                R.id.medication_period_morning -> morningExpanded = !expanded
                R.id.medication_period_noon -> noonExpanded = !expanded
                R.id.medication_period_evening -> eveningExpanded = !expanded
                R.id.medication_period_night -> nightExpanded = !expanded
            }
            list.visibility = if (expanded) View.GONE else View.VISIBLE
            refreshPeriodList(listId, cardId)
        }
    }

    /**
     * Clears the container before refilling it; an unknown cardId returns after the clear and
     * leaves the list empty.
     */
    private fun refreshPeriodList(listId: Int, cardId: Int) {
        val root = view ?: return
        val listContainer = root.findViewById<LinearLayout>(listId) ?: return
        listContainer.removeAllViews()

        val all = MedicineStore.getMedicineList()
        val periodFilter: (MedicineStore.MedicineItem) -> Boolean = when (cardId) {
            R.id.medication_period_morning -> { item -> item.periodMorning }
            R.id.medication_period_noon -> { item -> item.periodNoon }
            R.id.medication_period_evening -> { item -> item.periodEvening }
            R.id.medication_period_night -> { item -> item.periodNight }
            else -> return
        }
        // This period string is the key MedicineStore uses with the item id for check-ins, so it
        // must match the strings that refreshPeriodCards passes for the same card.
        val period = when (cardId) {
            R.id.medication_period_morning -> MedLedgerFragment.PERIOD_MORNING
            R.id.medication_period_noon -> MedLedgerFragment.PERIOD_NOON
            R.id.medication_period_evening -> MedLedgerFragment.PERIOD_EVENING
            R.id.medication_period_night -> MedLedgerFragment.PERIOD_NIGHT
            else -> return
        }

        val filtered = all.filter(periodFilter)
        filtered.forEach { item ->
            val row = LayoutInflater.from(requireContext()).inflate(
                R.layout.item_medicine_checkin, listContainer, false
            )
            val nameView = row.findViewById<TextView>(R.id.medicine_name)
            val dosageView = row.findViewById<TextView>(R.id.medicine_dosage)
            val checkView = row.findViewById<ImageView>(R.id.checkbox_check)

            nameView.text = item.name
            dosageView.text = if (item.dosage.isBlank()) "" else item.dosage
            checkView.visibility = if (MedicineStore.isPeriodChecked(item.id, period)) View.VISIBLE else View.GONE

            // A tap toggles the check-in and updates only this row's tick, without rebuilding the
            // list. It then recomputes the card summaries and header, and collapses every list
            // once all of today's periods are checked.
            row.setOnClickListener {
                MedicineStore.toggleCheckin(item.id, period)
                checkView.visibility = if (MedicineStore.isPeriodChecked(item.id, period)) View.VISIBLE else View.GONE
                refreshPeriodCards()
                updateHeaderStats()
                if (MedicineStore.isTodayAllChecked()) {
                    collapseAllPeriods()
                }
            }

            listContainer.addView(row)
        }
    }

    /**
     * Hides all four lists; because card taps read visibility, the next tap on any card expands it
     * again.
     */
    private fun collapseAllPeriods() {
        val root = view ?: return
        morningExpanded = false
        noonExpanded = false
        eveningExpanded = false
        nightExpanded = false
        root.findViewById<LinearLayout>(R.id.medication_period_morning_list).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.medication_period_noon_list).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.medication_period_evening_list).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.medication_period_night_list).visibility = View.GONE
    }

    /**
     * Each card gets the medicines with its own period flag set. A medicine marked for morning and
     * night appears on both cards and is checked in separately for each.
     */
    private fun refreshPeriodCards() {
        val root = view ?: return
        val all = MedicineStore.getMedicineList()
        bindPeriodContent(
            root,
            R.id.medication_period_morning_desc,
            R.id.medication_period_morning_status,
            all.filter { it.periodMorning },
            MedLedgerFragment.PERIOD_MORNING
        )
        bindPeriodContent(
            root,
            R.id.medication_period_noon_desc,
            R.id.medication_period_noon_status,
            all.filter { it.periodNoon },
            MedLedgerFragment.PERIOD_NOON
        )
        bindPeriodContent(
            root,
            R.id.medication_period_evening_desc,
            R.id.medication_period_evening_status,
            all.filter { it.periodEvening },
            MedLedgerFragment.PERIOD_EVENING
        )
        bindPeriodContent(
            root,
            R.id.medication_period_night_desc,
            R.id.medication_period_night_status,
            all.filter { it.periodNight },
            MedLedgerFragment.PERIOD_NIGHT
        )
    }

    /**
     * Example: three medicines with two checked gives names joined by "、" and a status of "2/3".
     * All three checked gives the completed string, and an empty list shows the empty text with
     * the status hidden.
     */
    private fun bindPeriodContent(
        root: View,
        descId: Int,
        statusId: Int,
        list: List<MedicineStore.MedicineItem>,
        period: String
    ) {
        // Returns quietly if either view is missing from the layout.
        val desc = root.findViewById<TextView>(descId) ?: return
        val status = root.findViewById<TextView>(statusId) ?: return

        if (list.isEmpty()) {
            desc.text = getString(R.string.pill_period_empty)
            status.text = ""
            status.visibility = View.GONE
            return
        }

        desc.text = list.joinToString("、") { it.name }

        val allDone = list.all { MedicineStore.isPeriodChecked(it.id, period) }
        if (allDone) {
            status.text = getString(R.string.pill_period_completed)
            status.visibility = View.VISIBLE
        } else {
            val done = list.count { MedicineStore.isPeriodChecked(it.id, period) }
            status.text = "$done/${list.size}"
            status.visibility = View.VISIBLE
        }
    }

    private fun updateHeaderStats() {
        // Pending is today's total minus today's checked count from MedicineStore; for example, 5
        // total and 2 checked fill the format with 3 pending and then 2 checked, in that order.
        val total = MedicineStore.getTodayTotalCount()
        val checked = MedicineStore.getTodayCheckedCount()
        val pending = total - checked
        headerStats.text = getString(R.string.pill_header_stats_fmt, pending, checked)
    }
}
