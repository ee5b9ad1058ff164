/*
 * Bottom sheet to enter today's companion: the caregiver's name (required) and the shift. Saving
 * adds a schedule to ScheduleStore, sends the "companion_entry_result" fragment result and closes.
 */
package com.solnotro.carerecord.ui.main.today

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ScheduleStore

/**
 * Saving is only possible with a trimmed, non-empty name; the sheet closes only after the schedule
 * is stored and the result is sent.
 */
class CompanionEntryBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "companion_entry"

        /**
         * A fixed tag, so the sheet can be found in the fragment manager under one name.
         */
        fun show(fm: FragmentManager) = CompanionEntryBottomSheet().show(fm, TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_companion_entry, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.companion_btn_save).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.companion_et_name).text.toString().trim()
            // A name of only spaces trims to empty and is refused here.
            if (name.isEmpty()) {
                Toast.makeText(requireContext(), R.string.companion_name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val group = view.findViewById<RadioGroup>(R.id.companion_shift_group)
            // The stored shift is the checked radio button's visible text, not an id.
            val shift = view.findViewById<RadioButton>(group.checkedRadioButtonId).text.toString()
            ScheduleStore.addSchedule(ScheduleStore.Schedule(caregiverName = name, shift = shift))
            // The empty bundle is only a signal; a listener for this key on the parent fragment
            // manager gets it after the schedule is saved.
            parentFragmentManager.setFragmentResult("companion_entry_result", Bundle())
            dismiss()
        }
    }
}
