/*
 * Temporary placeholder for the named partial build: MedicationFragment refreshes its parent
 * ledger through this call. The real MedLedgerFragment joins the build with the main tabs.
 */
package com.solnotro.carerecord.ui.main

import androidx.fragment.app.Fragment

class MedLedgerFragment : Fragment() {
    fun onMedicineDataChanged() {}
}
