/*
 * Asks once whether to fill in the care recipient's profile now. "Later" runs onLater and "Go"
 * runs onGo; both close the dialog first.
 */
package com.solnotro.carerecord.ui.profile

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.solnotro.carerecord.R

object ProfileGuideDialog {

    fun show(activity: Activity, onLater: () -> Unit, onGo: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.profile_guide_title)
            .setMessage(R.string.profile_guide_message)
            .setNegativeButton(R.string.profile_guide_later) { _, _ -> onLater() }
            .setPositiveButton(R.string.profile_guide_go) { _, _ -> onGo() }
            .show()
    }
}
