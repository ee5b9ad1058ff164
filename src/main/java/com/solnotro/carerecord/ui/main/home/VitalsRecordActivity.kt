/*
 * Shows blood-pressure and glucose readings as a WebView chart loaded from a local asset, two
 * summary cards with a graded badge and progress track, a collapsible history list, and a
 * bottom-sheet entry form. VitalsRecordViewModel carries the data. loadAll on create and resume
 * refreshes the history LiveData, and its observer refills the list, the header count, both cards
 * and the chart. JavaScript is pushed to the chart only after the page's first onPageFinished sets
 * pageReady, so earlier render requests are dropped and the first finished load catches up. Tab
 * taps, saves and deletes all go through the ViewModel.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.VitalsStore

class VitalsRecordActivity : AppCompatActivity() {

    /**
     * Obtained through the viewModels() delegate, so the same instance survives configuration
     * changes and holds the history, the current type and the chart JSON builder.
     */
    private val viewModel: VitalsRecordViewModel by viewModels()

    private lateinit var webview: WebView
    private lateinit var tabBp: TextView
    private lateinit var tabGlucose: TextView
    private lateinit var tvBpLatest: TextView
    private lateinit var tvBpBadge: TextView
    private lateinit var pbBpTrack: ProgressBar
    private lateinit var tvGluLatest: TextView
    private lateinit var tvGluBadge: TextView
    private lateinit var pbGluTrack: ProgressBar
    private lateinit var tvHistoryHeader: TextView
    private lateinit var tvHistoryArrow: TextView
    private lateinit var rvHistory: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: VitalRecordAdapter

    /**
     * Gates every evaluateJavascript call. It is set once, by the first onPageFinished, and never
     * cleared.
     */
    private var pageReady: Boolean = false
    /**
     * Starts true so the list is open on entry. The header click flips it, and
     * syncHistoryVisibility reads it.
     */
    private var historyExpanded: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitals_record)

        bindViews()
        setupWebView()
        setupRecycler()
        setupTabs()

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_open_vitals_sheet).setOnClickListener { showEntryBottomSheet() }
        findViewById<View>(R.id.ll_history_toggle).setOnClickListener {
            historyExpanded = !historyExpanded
            syncHistoryVisibility()
        }

        observeViewModel()
        // onResume also runs right after onCreate, so on first start loadAll is called twice.
        viewModel.loadAll()
    }

    /**
     * Reloading each time the activity returns to the foreground lets the list and cards reflect
     * the store's current contents.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadAll()
    }

    private fun bindViews() {
        webview = findViewById(R.id.webview_chart)
        tabBp = findViewById(R.id.tab_bp)
        tabGlucose = findViewById(R.id.tab_glucose)
        tvBpLatest = findViewById(R.id.tv_bp_latest_val)
        tvBpBadge = findViewById(R.id.tv_bp_grade_badge)
        pbBpTrack = findViewById(R.id.pb_bp_track)
        tvGluLatest = findViewById(R.id.tv_glu_latest_val)
        tvGluBadge = findViewById(R.id.tv_glu_grade_badge)
        pbGluTrack = findViewById(R.id.pb_glu_track)
        tvHistoryHeader = findViewById(R.id.tv_history_header)
        tvHistoryArrow = findViewById(R.id.tv_history_arrow)
        rvHistory = findViewById(R.id.rv_history)
        tvEmpty = findViewById(R.id.tv_empty)
    }

    private fun setupWebView() {
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.setBackgroundColor(Color.TRANSPARENT)
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // onPageFinished can fire more than once for a page. The guard injects data only
                // on the first finish, and later renders come from the observer and tab switches.
                if (!pageReady) {
                    pageReady = true
                    injectChartData()
                }
            }
        }
        webview.loadUrl("file:///android_asset/echarts_chart.html?type=bp")
    }

    private fun setupRecycler() {
        // The adapter's item callback leads to a delete confirmation, not an immediate delete.
        adapter = VitalRecordAdapter { item -> confirmDelete(item) }
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter
    }

    private fun setupTabs() {
        tabBp.setOnClickListener { switchToType("bp") }
        tabGlucose.setOnClickListener { switchToType("glucose") }
        // A recreated activity keeps the ViewModel's type, so the tabs are styled from it.
        applyTabStyle(viewModel.currentType.value ?: "bp")
    }

    private fun switchToType(type: String) {
        // Tapping the tab that is already selected returns early, avoiding a restyle and a
        // redundant chart render.
        if (viewModel.currentType.value == type) return
        viewModel.setType(type)
        applyTabStyle(type)
        // The chart reads currentType.value, so it renders whatever type the ViewModel reports
        // after setType.
        injectChartData()
    }

    /**
     * Any type other than "bp" gets the glucose styling.
     */
    private fun applyTabStyle(type: String) {
        if (type == "bp") {
            tabBp.setBackgroundResource(R.drawable.bg_vitals_tab_selected)
            tabBp.setTextColor(ContextCompat.getColor(this, R.color.white))
            tabGlucose.setBackgroundResource(R.drawable.bg_vitals_tab_unselected)
            tabGlucose.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
        } else {
            tabGlucose.setBackgroundResource(R.drawable.bg_vitals_tab_selected)
            tabGlucose.setTextColor(ContextCompat.getColor(this, R.color.white))
            tabBp.setBackgroundResource(R.drawable.bg_vitals_tab_unselected)
            tabBp.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
        }
    }

    private fun observeViewModel() {
        // Each history emission drives every history-dependent view, so adds and deletes that
        // change the LiveData update the list, count, cards and chart together.
        viewModel.history.observe(this) { list ->
            adapter.submitList(list)
            tvHistoryHeader.text = getString(R.string.vitals_history_toggle_fmt, list.size)
            syncHistoryVisibility()
            refreshDualTracks()
            injectChartData()
        }
    }

    private fun syncHistoryVisibility() {
        // orEmpty treats a not-yet-loaded null value as an empty list, so when expanded the empty
        // view shows until data arrives.
        val list = viewModel.history.value.orEmpty()
        tvHistoryArrow.setText(
            if (historyExpanded) R.string.care_flow_collapse else R.string.care_flow_expand
        )
        if (!historyExpanded) {
            rvHistory.visibility = View.GONE
            tvEmpty.visibility = View.GONE
        } else {
            // When expanded, exactly one of the list and the empty view is visible.
            rvHistory.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun refreshDualTracks() {
        // Both cards read VitalsStore directly by type rather than the observed list, so both stay
        // filled whichever tab is selected. Each card uses the first entry returned for its type.
        val bp = VitalsStore.getHistoryByType("bp").firstOrNull()
        val sys = bp?.systolic
        val dia = bp?.diastolic
        if (sys != null && dia != null) {
            tvBpLatest.text = "$sys / $dia mmHg"
            // Branch order decides overlapping cases. 85/95 hits the low branch first despite dia
            // >= 90. 135/80 fails the first two and lands in the third with bar 68. 120/80 falls
            // to the last branch with bar 48.
            val (label, colorRes, bar) = when {
                sys < 90 || dia < 60 -> Triple("偏低", R.color.track_mid, 25)
                sys >= 140 || dia >= 90 -> Triple("偏高关注", R.color.track_high, 90)
                sys >= 130 || dia >= 85 -> Triple("正常高值", R.color.track_mid, 68)
                else -> Triple("理想正常", R.color.track_normal, 48)
            }
            tvBpBadge.text = label
            tvBpBadge.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
            tvBpBadge.setTextColor(ContextCompat.getColor(this, R.color.white))
            pbBpTrack.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
            pbBpTrack.progress = bar
        } else {
            // Without a complete reading, the card shows placeholders and an empty track.
            tvBpLatest.text = "-- / -- mmHg"
            tvBpBadge.text = "待记录"
            tvBpBadge.backgroundTintList = null
            pbBpTrack.progress = 0
        }

        val glu = VitalsStore.getHistoryByType("glucose").firstOrNull()?.glucose
        if (glu == null) {
            tvGluLatest.text = "-- mmol/L"
            tvGluBadge.text = "待记录"
            tvGluBadge.backgroundTintList = null
            pbGluTrack.progress = 0
        } else {
            tvGluLatest.text = String.format("%.1f mmol/L", glu)
            // 3.5 is caught by the first branch (bar 20), and 12.0 by the second (bar 88). 8.5
            // takes the third branch (bar 68). Exactly 7.8 fails the strict > test and falls to
            // the last branch (bar 48).
            val (label, colorRes, bar) = when {
                glu < 3.9f -> Triple("偏低注意", R.color.track_high, 20)
                glu >= 10f -> Triple("偏高关注", R.color.track_high, 88)
                glu > 7.8f -> Triple("餐后参考", R.color.track_mid, 68)
                else -> Triple("达标范围", R.color.track_normal, 48)
            }
            tvGluBadge.text = label
            tvGluBadge.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
            tvGluBadge.setTextColor(ContextCompat.getColor(this, R.color.white))
            pbGluTrack.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
            pbGluTrack.progress = bar
        }
    }

    private fun showEntryBottomSheet() {
        val dialog = BottomSheetDialog(this)
        // The view is inflated without a parent and then set as the dialog's content.
        val view = layoutInflater.inflate(R.layout.dialog_vitals_entry, null)
        dialog.setContentView(view)

        val tabBpView = view.findViewById<TextView>(R.id.sheet_tab_bp)
        val tabGluView = view.findViewById<TextView>(R.id.sheet_tab_glu)
        val bpPanel = view.findViewById<View>(R.id.sheet_bp_panel)
        val gluPanel = view.findViewById<View>(R.id.sheet_glu_panel)
        val etSys = view.findViewById<EditText>(R.id.sheet_et_sys)
        val etDia = view.findViewById<EditText>(R.id.sheet_et_dia)
        val etGlu = view.findViewById<EditText>(R.id.sheet_et_glu)
        val etNote = view.findViewById<EditText>(R.id.sheet_et_note)
        val btnSave = view.findViewById<Button>(R.id.sheet_btn_save)

        // The sheet opens on the activity's current type, defaulting to blood pressure when it is
        // null. Toggling inside the sheet does not change the activity's tab.
        var isBp = (viewModel.currentType.value ?: "bp") == "bp"

        // A local function closing over isBp, reused by both sheet tabs to keep selection and
        // panel visibility consistent.
        fun syncTabs() {
            tabBpView.isSelected = isBp
            tabGluView.isSelected = !isBp
            bpPanel.visibility = if (isBp) View.VISIBLE else View.GONE
            gluPanel.visibility = if (isBp) View.GONE else View.VISIBLE
        }
        syncTabs()

        tabBpView.setOnClickListener { isBp = true; syncTabs() }
        tabGluView.setOnClickListener { isBp = false; syncTabs() }

        btnSave.setOnClickListener {
            val note = etNote.text.toString().trim()
            if (isBp) {
                val sys = etSys.text.toString().trim().toIntOrNull()
                val dia = etDia.text.toString().trim().toIntOrNull()
                // Both ranges are inclusive. 120/80 passes, 300/80 is rejected, and empty or
                // non-numeric text parses to null and is rejected.
                if (sys == null || sys !in 40..260 || dia == null || dia !in 30..180) {
                    Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                viewModel.addVital(
                    VitalsStore.VitalItem(
                        type = "bp",
                        systolic = sys,
                        diastolic = dia,
                        note = note
                    )
                )
            } else {
                val glu = etGlu.text.toString().trim().toFloatOrNull()
                // Valid glucose lies in (0, 40]: 0 is rejected and 40 is accepted.
                if (glu == null || glu <= 0f || glu > 40f) {
                    Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                viewModel.addVital(
                    VitalsStore.VitalItem(
                        type = "glucose",
                        glucose = glu,
                        note = note
                    )
                )
            }
            // Reached only after a valid save. Invalid input returns early and leaves the sheet
            // open with the entered text intact.
            Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun injectChartData() {
        // Calls made before the page has loaded are dropped, and the first onPageFinished
        // re-invokes this method.
        if (!pageReady) return
        val type = viewModel.currentType.value ?: "bp"
        val json = viewModel.buildChartDataJson(type)
        // 调用 JS 函数渲染图表
        val js = "javascript:renderChart('$type', $json)"
        // The script's return value is ignored.
        webview.evaluateJavascript(js) { }
    }

    /**
     * Deletion by item id happens only on OK; cancel closes the dialog with no action.
     */
    private fun confirmDelete(item: VitalsStore.VitalItem) {
        AlertDialog.Builder(this)
            .setMessage(R.string.vitals_delete_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.deleteVital(item.id) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
