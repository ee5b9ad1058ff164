/*
 * Builds a one-screen export of today's care record with three tabs: a rendered sticker image and
 * two text reports. onCreate gathers today's mood, encouragement, vitals, medication ratio and
 * latest assessment into JournalPreviewView once, and stores whether any of it exists in
 * hasContent. selectTab switches between the image preview and a text card, fills the text from
 * the report builders and relabels the two buttons. Both button handlers branch on activeTab: on
 * the sticker tab they save a PNG to Pictures or share it through a cache file and FileProvider,
 * and on the text tabs they copy or share plain text.
 */
package com.solnotro.carerecord.ui.main.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AdlCarePlanStore
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.EncStore
import com.solnotro.carerecord.util.MedicalSummaryBuilder
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.VitalsStore
import com.solnotro.carerecord.util.WeeklyReportBuilder
import java.io.File
import java.io.FileOutputStream

/**
 * Unified journal export center.
 *
 *  - Tab 0 贴纸：today's journal canvas (mood + encouragement + vitals + medication + assessment)
 *                → system gallery / system share sheet.
 *  - Tab 1 周报：WeeklyReportBuilder text → copy / share.
 *  - Tab 2 病历：MedicalSummaryBuilder doctor-appointment brief → copy / share.
 *
 * 贴纸 renders through [JournalPreviewView].
 */
class JournalExportActivity : AppCompatActivity() {

    /**
     * Callers put one of the TAB_ constants under EXTRA_INITIAL_TAB to open on that tab. A missing
     * extra opens the sticker tab.
     */
    companion object {
        const val EXTRA_INITIAL_TAB = "extra_initial_tab"

        const val TAB_STICKER = 0
        const val TAB_WEEKLY = 1
        const val TAB_MEDICAL = 2
    }

    private lateinit var previewView: JournalPreviewView
    private lateinit var previewFrame: View
    private lateinit var textCard: View
    private lateinit var textContent: TextView
    private lateinit var tabSticker: TextView
    private lateinit var tabWeekly: TextView
    private lateinit var tabMedical: TextView
    private lateinit var primaryBtn: TextView
    private lateinit var secondaryBtn: TextView

    /** Cached so the secondary share action doesn't have to re-render the canvas. */
    private var lastBitmap: Bitmap? = null
    /**
     * Only selectTab sets this, and both button handlers read it to choose between the image
     * actions and the text actions.
     */
    private var activeTab = TAB_STICKER
    /**
     * Copied from data.hasAnyContent in onCreate. It gates sticker save and share and the no-data
     * toast, while the text tabs never check it.
     */
    private var hasContent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journal_export)

        previewView = findViewById(R.id.export_preview)
        previewFrame = findViewById(R.id.export_preview_frame)
        textCard = findViewById(R.id.export_text_card)
        textContent = findViewById(R.id.export_text_content)
        tabSticker = findViewById(R.id.export_tab_sticker)
        tabWeekly = findViewById(R.id.export_tab_weekly)
        tabMedical = findViewById(R.id.export_tab_medical)
        primaryBtn = findViewById(R.id.export_save_btn)
        secondaryBtn = findViewById(R.id.export_share_btn)

        findViewById<ImageView>(R.id.export_back).setOnClickListener { finish() }

        // The sticker canvas is built once; tab switches only toggle visibility.
        val data = buildTodayData()
        previewView.data = data
        hasContent = data.hasAnyContent

        tabSticker.setOnClickListener { selectTab(TAB_STICKER) }
        tabWeekly.setOnClickListener { selectTab(TAB_WEEKLY) }
        tabMedical.setOnClickListener { selectTab(TAB_MEDICAL) }

        primaryBtn.setOnClickListener { onPrimaryAction() }
        secondaryBtn.setOnClickListener { onSecondaryAction() }

        // Runs after the listeners are attached, so the starting tab gets the same visibility,
        // labels and toast as a tap.
        selectTab(intent.getIntExtra(EXTRA_INITIAL_TAB, TAB_STICKER))
    }

    /**
     * The text reports are rebuilt on every switch to a text tab, so they reflect the stores at
     * that moment, while the sticker canvas keeps its onCreate data. Any value other than
     * TAB_STICKER or TAB_WEEKLY, such as 5, falls into the else branch and shows the medical
     * summary.
     */
    private fun selectTab(tab: Int) {
        activeTab = tab
        tabSticker.isSelected = tab == TAB_STICKER
        tabWeekly.isSelected = tab == TAB_WEEKLY
        tabMedical.isSelected = tab == TAB_MEDICAL

        if (tab == TAB_STICKER) {
            previewFrame.visibility = View.VISIBLE
            textCard.visibility = View.GONE
            primaryBtn.setText(R.string.my_export_save)
            secondaryBtn.setText(R.string.my_export_share)
            // Shown on every selection of the sticker tab while it is empty, including the first
            // one from onCreate.
            if (!hasContent) Toast.makeText(this, R.string.my_export_no_data, Toast.LENGTH_SHORT).show()
        } else {
            previewFrame.visibility = View.GONE
            textCard.visibility = View.VISIBLE
            textContent.text = if (tab == TAB_WEEKLY) WeeklyReportBuilder.build()
                               else MedicalSummaryBuilder.build()
            primaryBtn.setText(R.string.export_copy_text_btn)
            secondaryBtn.setText(R.string.export_share_text_btn)
        }
    }

    private fun onPrimaryAction() {
        if (activeTab == TAB_STICKER) {
            saveToGallery()
        } else {
            // Reads back what the card displays rather than rebuilding it, so the copy matches the
            // screen. Blank text returns silently with no toast.
            val text = textContent.text?.toString().orEmpty()
            if (text.isBlank()) return
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("songhe_export", text))
            Toast.makeText(this, R.string.weekly_report_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onSecondaryAction() {
        if (activeTab == TAB_STICKER) {
            shareSticker()
        } else {
            val text = textContent.text?.toString().orEmpty()
            if (text.isBlank()) return
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(send, getString(R.string.export_share_text_btn)))
        }
    }

    // ── Sticker: data + rendering ──

    private fun buildTodayData(): JournalPreviewView.Data {
        val stamp = MoodStampStore.today()
        // No stamp today gives an empty label, and otherwise the label is resolved from the
        // stamp's resource id.
        val moodLabel = stamp?.let { getString(it.labelRes) }.orEmpty()
        val encourage = EncStore.today()?.text.orEmpty()

        val vitalsText = buildVitalsText()

        val pillText = buildPillText()

        val latest = AdlCarePlanStore.getLatestAssessment()
        // A score of 85 with a level whose label is L gives "85分 · L", and no assessment gives "".
        val assessmentText = latest?.let { "${it.totalScore}分 · ${it.level.label}" }.orEmpty()

        return JournalPreviewView.Data(
            dateText = DateUtil.cnDate() + " " + DateUtil.weekLabelCN(),
            stampLabel = moodLabel,
            quoteText = encourage,
            vitalsText = vitalsText,
            pillText = pillText,
            adlText = assessmentText
        )
    }

    // Latest blood pressure and glucose readings of today, joined with " · ".
    private fun buildVitalsText(): String {
        val list = VitalsStore.getTodayVitals()
        if (list.isEmpty()) return ""
        val parts = mutableListOf<String>()
        // With several readings of one type today, the one with the largest createdAt wins, so a
        // blood pressure taken in the evening beats the morning one.
        val bp = list.filter { it.type == "bp" }.maxByOrNull { it.createdAt }
        val glucose = list.filter { it.type == "glucose" }.maxByOrNull { it.createdAt }
        // A blood pressure entry missing either value is dropped entirely. If neither part
        // survives, the result is "" even though the list was not empty.
        if (bp != null && bp.systolic != null && bp.diastolic != null) {
            parts.add("血压 ${bp.systolic}/${bp.diastolic}")
        }
        glucose?.glucose?.let { parts.add("血糖 $it") }
        return parts.joinToString(" · ")
    }

    private fun buildPillText(): String {
        // Returns "" when there are no medicines or today's total is zero. Otherwise the checked
        // and total counts fill my_export_ratio_fmt, for example 2 and 3.
        if (!MedicineStore.hasMedicines()) return ""
        val checked = MedicineStore.getTodayCheckedCount()
        val total = MedicineStore.getTodayTotalCount()
        return if (total == 0) "" else getString(R.string.my_export_ratio_fmt, checked, total)
    }

    /**
     * Each call renders again and replaces the cache, so a share after a save sends the image that
     * was just saved.
     */
    private fun renderBitmap(): Bitmap {
        val bmp = previewView.renderToBitmap()
        lastBitmap = bmp
        return bmp
    }

    // ── Save / share ──

    private fun saveToGallery() {
        if (!hasContent) {
            Toast.makeText(this, R.string.my_export_no_data, Toast.LENGTH_SHORT).show()
            return
        }
        // The render happens only after the hasContent check, so nothing is drawn for an empty
        // day.
        val bmp = renderBitmap()
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveViaMediaStore(bmp) else saveLegacy(bmp)
        Toast.makeText(this, if (ok) R.string.my_export_saved else R.string.my_export_failed, Toast.LENGTH_SHORT).show()
    }

    // API 29+: write into the public Pictures collection (songhe_<todayKey>.png).
    private fun saveViaMediaStore(bmp: Bitmap): Boolean = try {
        val cv = ContentValues().apply {
            // The name depends only on the day, so every save on the same day asks for the same
            // display name.
            put(MediaStore.Images.Media.DISPLAY_NAME, "songhe_${DateUtil.todayKey()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/松鹤护理单")
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
        // A null uri from insert or a null stream from openOutputStream returns false, and the
        // catch turns any thrown exception into false.
        if (uri != null) {
            contentResolver.openOutputStream(uri)?.use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                true
            } ?: false
        } else false
    } catch (_: Exception) { false }

    // Pre-Q fallback: save directly to the public Pictures directory.
    private fun saveLegacy(bmp: Bitmap): Boolean = try {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // If the directory cannot be created, FileOutputStream throws, and the catch reports
        // false.
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "songhe_${DateUtil.todayKey()}.png")
        // FileOutputStream truncates an existing file, so a second save on the same day overwrites
        // the first.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), arrayOf("image/png"), null)
        true
    } catch (_: Exception) { false }

    private fun shareSticker() {
        if (!hasContent) {
            Toast.makeText(this, R.string.my_export_no_data, Toast.LENGTH_SHORT).show()
            return
        }
        // Renders only when no bitmap is cached from an earlier save or share.
        val bmp = lastBitmap ?: renderBitmap()
        try {
            val dir = File(cacheDir, "journal_share").apply { mkdirs() }
            // Lives under cacheDir and is rewritten on each share that day, so the cache holds at
            // most one image per day.
            val file = File(dir, "songhe_${DateUtil.todayKey()}.png")
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority must match a FileProvider whose paths cover cacheDir/journal_share. If
            // it does not, getUriForFile throws and the catch shows the failure toast.
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag the receiving app could not open the content uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, getString(R.string.my_export_share)))
        } catch (_: Exception) {
            Toast.makeText(this, R.string.my_export_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
