/*
 * The shift handover sheet: the care summary of the latest ADL assessment with its prescription
 * items and today's completed ones, to copy or share. Without an assessment it shows a hint
 * instead. Rebuilt on each resume.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AdlCarePlanEngine
import com.solnotro.carerecord.util.AdlCarePlanStore

/**
 * content is filled in onResume, and the copy and share buttons send whatever text it holds at the
 * moment of the tap.
 */
class HandoverActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or onResume can read it.
     */
    private lateinit var content: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handover)
        content = findViewById(R.id.handover_text)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.handover_btn_copy).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The clip carries the sheet as plain text under the label "handover".
            cm.setPrimaryClip(ClipData.newPlainText("handover", content.text))
            Toast.makeText(this, R.string.handover_copied, Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.handover_btn_share).setOnClickListener {
            // toString passes a plain String rather than the view's CharSequence.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content.text.toString())
            startActivity(Intent.createChooser(send, getString(R.string.handover_share)))
        }
    }

    override fun onResume() {
        super.onResume()
        val latest = AdlCarePlanStore.getLatestAssessment()
        // Exactly one of the hint and the card is visible, decided only by whether an assessment
        // exists.
        findViewById<View>(R.id.handover_empty).visibility = if (latest == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.handover_card).visibility = if (latest == null) View.GONE else View.VISIBLE
        // Without an assessment the old text is left in the hidden card.
        if (latest != null) {
            // The summary joins the latest assessment with the prescription items and the ids
            // completed today, all read fresh on each resume.
            content.text = AdlCarePlanEngine.buildCareSummaryText(
                latest, AdlCarePlanStore.getPrescriptionItems(), AdlCarePlanStore.getTodayCompletedIds()
            )
        }
    }
}
