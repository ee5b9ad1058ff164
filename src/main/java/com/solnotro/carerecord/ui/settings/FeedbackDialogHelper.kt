/*
 * Shows a help and feedback dialog built from dialog_feedback. When the trimmed feedback email has
 * text, the dialog displays it and the copy button puts it on the clipboard with a confirmation
 * toast. Otherwise the whole email row is hidden. A separate dismiss button closes the dialog.
 */
package com.solnotro.carerecord.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.solnotro.carerecord.R
import com.solnotro.carerecord.config.AppConfig

/**
 * 帮助与反馈弹窗 —— 展示反馈邮箱，支持复制。
 */
object FeedbackDialogHelper {

    fun show(context: Context) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null, false)
        val emailRow = dialogView.findViewById<View>(R.id.feedback_email_row)
        val tvEmail = dialogView.findViewById<TextView>(R.id.tv_feedback_email)
        val btnCopy = dialogView.findViewById<Button>(R.id.btn_feedback_copy)
        val btnDismiss = dialogView.findViewById<Button>(R.id.btn_feedback_dismiss)

        // 邮箱
        val email = AppConfig.CONTACT_EMAIL.trim()
        // When there is no address, the row is hidden and the copy button gets no listener.
        if (email.isEmpty()) {
            emailRow.visibility = View.GONE
        } else {
            tvEmail.text = email
            btnCopy.setOnClickListener {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip label is only a tag. The text copied is the trimmed address.
                cm.setPrimaryClip(ClipData.newPlainText("feedback_email", email))
                Toast.makeText(context, R.string.feedback_email_copied, Toast.LENGTH_SHORT).show()
            }
        }

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
        dialog.show()

        // This listener is attached after create because it needs the dialog instance to dismiss
        // it.
        btnDismiss.setOnClickListener { dialog.dismiss() }
    }
}
