/*
 * Bottom sheet for a quick care note: a tap on a mood stamp saves it as today's stamp, "+200 ml"
 * adds water to today's intake, and saving keeps a non-blank note as an observation. Each change
 * is stored at once; saving or cancelling the sheet sends the "quick_care_note_result" fragment
 * result.
 */
package com.solnotro.carerecord.ui.main.today

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.ObservationStore
import com.solnotro.carerecord.util.WaterIntakeStore

/**
 * Each control writes to its own store as soon as it is used, so a later cancel undoes nothing.
 * Both the save and cancel paths send the same fragment result.
 */
class QuickCareNoteBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "quick_care_note"

        fun show(fm: FragmentManager) = QuickCareNoteBottomSheet().show(fm, TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_quick_care_note, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Declared before it is assigned so the click lambda can refer to the adapter it is passed
        // to.
        lateinit var adapter: StampAdapter
        adapter = StampAdapter { stamp ->
            MoodStampStore.setToday(stamp)
            adapter.setSelected(stamp)
        }
        // The highlight starts from the stamp already stored for today, which may be none.
        adapter.setSelected(MoodStampStore.today())
        view.findViewById<RecyclerView>(R.id.quick_note_stamps).apply {
            // Stamps are laid out three per row.
            layoutManager = GridLayoutManager(requireContext(), 3)
            this.adapter = adapter
        }

        val water = view.findViewById<TextView>(R.id.quick_note_water)
        water.text = getString(R.string.quick_note_water_label, WaterIntakeStore.getTodayWaterMl())
        view.findViewById<View>(R.id.quick_note_btn_water).setOnClickListener {
            // Each tap adds 200 ml and the label is read back from the store, so 400 becomes 600
            // after one tap.
            WaterIntakeStore.addWater(200)
            water.text = getString(R.string.quick_note_water_label, WaterIntakeStore.getTodayWaterMl())
        }

        view.findViewById<View>(R.id.quick_note_btn_save).setOnClickListener {
            val note = view.findViewById<EditText>(R.id.quick_note_et).text.toString().trim()
            if (note.isNotEmpty()) {
                // Without a stamp today the mood falls back to "平静"; appetite and self-care are
                // always saved with fixed values.
                val mood = MoodStampStore.today()?.let { getString(it.labelRes) } ?: "平静"
                ObservationStore.add(ObservationStore.Observation(mood = mood, appetite = "正常", selfCare = "可自理", note = note))
            }
            // The result is sent even when the note is empty and nothing was added here.
            parentFragmentManager.setFragmentResult("quick_care_note_result", Bundle())
            dismiss()
        }
    }

    /**
     * onCancel runs for back or a tap outside the sheet, but not for dismiss(), so each way of
     * closing sends the result once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        parentFragmentManager.setFragmentResult("quick_care_note_result", Bundle())
    }
}
