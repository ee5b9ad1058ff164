/*
 * Builds and shows a privacy consent dialog over the given activity. Two text links open the
 * privacy policy and the user agreement in WebViewActivity and leave the dialog open. The checkbox
 * controls whether the agree button is enabled. The agree and disagree buttons each dismiss the
 * dialog before running their own callback.
 */
package com.solnotro.carerecord.ui.privacy

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView

import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.webview.WebViewActivity

object PrivacyGuideDialog {

    /**
     * @param onAgreed  用户确认同意时的回调
     * @param onDisagreed 用户点击不同意时的回调
     */
    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_privacy_guide, null)

        // 点击查看隐私政策
        dialogView.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://agreements.example/agreement/YOUR_APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }

        // 点击查看用户协议
        dialogView.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://agreements.example/agreement/YOUR_APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        val checkBox = dialogView.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = dialogView.findViewById<TextView>(R.id.btn_agree)

        // This listener fires only on changes, so the agree button's starting enabled state and
        // alpha come from the layout until the box is first toggled.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
            // The dimmed alpha shows the disabled state, e.g. 0.5 when the box is unchecked and
            // 1.0 when it is checked.
            btnAgree.alpha = if (isChecked) 1.0f else 0.5f
        }

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        // Back presses and outside touches cannot close the dialog, so the two buttons are its
        // only exits.
        dialog.setCancelable(false)
        dialog.window?.apply {
            setBackgroundDrawableResource(R.drawable.bg_dialog_rounded)
            val displayMetrics = activity.resources.displayMetrics
            // The dialog is 90% of the screen width. For example, a screen 1080 px wide gives a
            // 972 px dialog, and the height wraps the content.
            val dialogWidth = (displayMetrics.widthPixels * 0.9).toInt()
            setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        btnAgree.setOnClickListener {
            // The dialog is dismissed first, so the callback runs with it already closed.
            dialog.dismiss()
            onAgreed()
        }
        dialogView.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
