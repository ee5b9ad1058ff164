/*
 * Shows a medication check-in report: a ring and stat tiles built from MedCheckinStats and
 * MedicineStore, plus a seven-day chart drawn by a bundled HTML page inside a WebView.
 * refreshReport runs on create and on every resume, first rebinding the native views and then
 * pushing chart data into the page. pageReady gates the chart push: the WebViewClient sets it
 * after the first page load and then pushes the data. The copy button puts summaryText on the
 * clipboard, which is kept separate from the visible footer.
 */
package com.solnotro.carerecord.ui.main.checkin

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.widget.RingProgressView
import com.solnotro.carerecord.util.MedCheckinStats
import com.solnotro.carerecord.util.MedicineStore

class MedCheckinReportActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var summary: TextView
    private lateinit var ring: RingProgressView
    private lateinit var avgValue: TextView
    private lateinit var avgCaption: TextView
    /**
     * Set only in onPageFinished; until then injectChart returns without touching the page.
     */
    private var pageReady = false
    /**
     * Plain-text report for the clipboard; when medicines exist it differs from what the summary
     * view shows.
     */
    private var summaryText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_med_checkin_report)

        webView = findViewById(R.id.med_report_webview)
        summary = findViewById(R.id.med_report_summary)
        ring = findViewById(R.id.med_report_ring)
        avgValue = findViewById(R.id.med_report_avg_value)
        avgCaption = findViewById(R.id.med_report_avg_caption)

        findViewById<View>(R.id.med_report_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.med_report_copy).setOnClickListener { copySummary() }

        setupWebView()
        // onResume calls refreshReport again right after this, so the first start binds twice.
        refreshReport()
    }

    override fun onResume() {
        super.onResume()
        refreshReport()
    }

    private fun refreshReport() {
        bindInsights()
        injectChart()
    }

    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Render the chart only on the first page load
                if (!pageReady) {
                    pageReady = true
                    injectChart()
                }
            }
        }
        webView.loadUrl("file:///android_asset/echarts_med_compliance.html")
    }

    private fun bindInsights() {
        val avg = MedCheckinStats.weekAverageRate()
        val streak = MedCheckinStats.fullStreakDays()
        // Days with no expected doses are dropped so they can't be picked as best or worst; the
        // chart still gets the unfiltered series.
        val series = MedCheckinStats.last7DaysSeries().filter { it.expected > 0 }
        // On ties these keep the first day in series order; both are null when no day in the
        // window expected doses.
        val best = series.maxByOrNull { it.ratePercent }
        val worst = series.minByOrNull { it.ratePercent }
        val todayChecked = MedicineStore.getTodayCheckedCount()
        val todayTotal = MedicineStore.getTodayTotalCount()
        val hasMeds = MedicineStore.hasMedicines()

        // Visibility is set on every refresh, so adding the first medicine brings the grid and
        // hero back.
        findViewById<View>(R.id.med_report_stat_grid).visibility =
            if (hasMeds) View.VISIBLE else View.GONE
        findViewById<View>(R.id.med_report_hero).visibility =
            if (hasMeds) View.VISIBLE else View.GONE

        // Empty state: summaryText gets the same message as the screen, so copying still yields
        // text.
        if (!hasMeds) {
            avgValue.text = "—"
            avgCaption.text = getString(R.string.med_report_empty_stats)
            summaryText = getString(R.string.med_report_empty_stats)
            summary.text = summaryText
            return
        }

        avgValue.text = getString(R.string.med_report_avg_percent_fmt, avg)
        ring.progress = avg.toFloat()
        avgCaption.text = getString(
            R.string.med_report_avg_caption_fmt,
            todayChecked,
            todayTotal
        )

        bindTile(
            R.id.med_report_tile_streak,
            getString(R.string.med_report_stat_streak_label),
            getString(R.string.med_report_streak_value_fmt, streak),
            getString(R.string.med_report_stat_streak_hint)
        )
        bindTile(
            R.id.med_report_tile_today,
            getString(R.string.med_report_stat_today_label),
            getString(R.string.med_report_today_value_fmt, todayChecked, todayTotal),
            getString(R.string.med_report_stat_today_hint)
        )
        if (best != null) {
            bindTile(
                R.id.med_report_tile_best,
                getString(R.string.med_report_stat_best_label),
                getString(
                    R.string.med_report_day_rate_fmt,
                    best.label,
                    best.ratePercent
                ),
                getString(R.string.med_report_stat_best_hint)
            )
        }
        // Needs at least two qualifying days, so a single day is never shown as both best and
        // worst; otherwise the tile is not rebound here.
        if (worst != null && series.size > 1) {
            bindTile(
                R.id.med_report_tile_worst,
                getString(R.string.med_report_stat_worst_label),
                getString(
                    R.string.med_report_day_rate_fmt,
                    worst.label,
                    worst.ratePercent
                ),
                getString(R.string.med_report_stat_worst_hint)
            )
        }

        // Lists average and streak, then best and worst under the same conditions as the tiles,
        // one per line.
        val sb = StringBuilder()
        sb.append(getString(R.string.med_report_summary_avg, avg))
        sb.append("\n")
        sb.append(getString(R.string.med_report_summary_streak, streak))
        if (best != null) {
            sb.append("\n")
            sb.append(
                getString(
                    R.string.med_report_summary_best,
                    best.label,
                    best.ratePercent
                )
            )
        }
        if (worst != null && series.size > 1) {
            sb.append("\n")
            sb.append(
                getString(
                    R.string.med_report_summary_worst,
                    worst.label,
                    worst.ratePercent
                )
            )
        }
        summaryText = sb.toString()
        // With medicines present the view shows a fixed footer note, not summaryText.
        summary.text = getString(R.string.med_report_footer_note)
    }

    /**
     * Lookups are scoped to the tile root because every tile reuses the same three child ids.
     */
    private fun bindTile(rootId: Int, labelText: String, valueText: String, hintText: String) {
        val root = findViewById<View>(rootId)
        root.findViewById<TextView>(R.id.med_stat_tile_label).text = labelText
        root.findViewById<TextView>(R.id.med_stat_tile_value).text = valueText
        root.findViewById<TextView>(R.id.med_stat_tile_hint).apply {
            text = hintText
            // A blank or whitespace-only hint hides the hint line.
            visibility = if (hintText.isBlank()) View.GONE else View.VISIBLE
        }
    }

    private fun injectChart() {
        // Skipped until the asset page has loaded; onPageFinished calls this again once it has.
        if (!pageReady) return
        val points = MedCheckinStats.last7DaysSeries().map {
            mapOf(
                "label" to it.label,
                "rate" to it.ratePercent
            )
        }
        // Becomes a JSON array of objects such as {"label": ..., "rate": 80}, spliced straight
        // into the script text as renderChart's argument.
        val json = Gson().toJson(points)
        webView.evaluateJavascript("javascript:renderChart($json)") {}
    }

    private fun copySummary() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies summaryText as the last bindInsights left it, possibly the empty-stats message.
        cm.setPrimaryClip(ClipData.newPlainText("med_report", summaryText))
        Toast.makeText(this, R.string.med_report_copied, Toast.LENGTH_SHORT).show()
    }
}
