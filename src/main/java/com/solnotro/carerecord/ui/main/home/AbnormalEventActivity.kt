/*
 * Screen for logging abnormal care events and reviewing past ones. Two chip groups store the
 * chosen event type and status in fields. Saving reads the two text inputs, adds a record through
 * AbnormalEventStore, clears the inputs and redraws the list. Each redraw rebuilds the list from
 * the store's records, narrowed by the filter bar's active status, and shows a line with the total
 * and pending counts. Cards for records not yet marked handled carry a link that updates the
 * status in the store and redraws.
 */
package com.solnotro.carerecord.ui.main.home

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AbnormalEventStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AbnormalEventActivity : AppCompatActivity() {

    private lateinit var etDesc: EditText
    private lateinit var etFollowup: EditText
    private lateinit var tvStats: TextView
    private lateinit var llList: LinearLayout

    /**
     * Each pair maps a chip view id to the label saved as the record type. List order gives the
     * index bindChipGroup uses, so the first entry is the default selection.
     */
    private val eventChips = listOf(
        R.id.abnormal_chip_fall to "跌倒",
        R.id.abnormal_chip_choking to "呛咳",
        R.id.abnormal_chip_wandering to "走失倾向",
        R.id.abnormal_chip_emotion to "情绪激动",
        R.id.abnormal_chip_drug to "用药异常",
        R.id.abnormal_chip_other to "其他"
    )
    private val statusChips = listOf(
        R.id.abnormal_status_attention to "关注",
        R.id.abnormal_status_follow to "需跟进",
        R.id.abnormal_status_done to "已处理"
    )

    /**
     * These defaults match index 0 of each chip list, and bindChipGroup writes them again at
     * startup.
     */
    private var selectedEventType: String = "跌倒"
    private var selectedStatus: String = "关注"
    // null = 全部
    private var activeFilter: String? = null

    /**
     * The pattern has no year. For example, a record from March 5 at 14:07 shows as "03-05 14:07".
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abnormal_event)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        etDesc = findViewById(R.id.et_desc)
        etFollowup = findViewById(R.id.et_followup)
        tvStats = findViewById(R.id.tv_stats)
        llList = findViewById(R.id.ll_abnormal_list)

        bindChipGroup(eventChips, 0) { selectedEventType = it }
        bindChipGroup(statusChips, 0) { selectedStatus = it }
        bindFilterBar()

        findViewById<Button>(R.id.btn_save).setOnClickListener { onSave() }

        refreshList()
    }

    /**
     * Looks up every chip view in list order. applyIdx paints the chosen index as selected, paints
     * all others as unselected, and passes that chip's label to onSelected. It runs once with
     * defaultIdx so the field matches what is shown, and each chip's click then calls it with its
     * own index. defaultIdx must be within the range of chips, or chips[idx] throws.
     */
    private fun bindChipGroup(chips: List<Pair<Int, String>>, defaultIdx: Int, onSelected: (String) -> Unit) {
        val views = chips.map { findViewById<TextView>(it.first) }
        fun applyIdx(idx: Int) {
            views.forEachIndexed { i, tv ->
                tv.setBackgroundResource(
                    if (i == idx) R.drawable.bg_records_chip_selected else R.drawable.bg_records_chip_unselected
                )
                tv.setTextColor(
                    if (i == idx) ContextCompat.getColor(this, R.color.white) else ContextCompat.getColor(this, R.color.text_dark)
                )
            }
            onSelected(chips[idx].second)
        }
        applyIdx(defaultIdx)
        views.forEachIndexed { i, tv -> tv.setOnClickListener { applyIdx(i) } }
    }

    private fun bindFilterBar() {
        val filters = listOf(
            findViewById<TextView>(R.id.abnormal_filter_all) to null,
            findViewById<TextView>(R.id.abnormal_filter_follow) to "需跟进",
            findViewById<TextView>(R.id.abnormal_filter_attention) to "关注",
            findViewById<TextView>(R.id.abnormal_filter_done) to "已处理"
        )
        // Marks as selected only the view whose status equals activeFilter; a null filter matches
        // the "all" entry.
        fun syncFilters() {
            filters.forEach { (tv, status) -> tv.isSelected = activeFilter == status }
        }
        syncFilters()
        filters.forEach { (tv, status) ->
            tv.setOnClickListener {
                // Changing the filter only redraws the list; saved records are left as they are.
                activeFilter = status
                syncFilters()
                refreshList()
            }
        }
    }

    private fun onSave() {
        // The description is required after trimming, while followup may be empty, in which case
        // the card skips the followup line.
        val desc = etDesc.text.toString().trim()
        if (desc.isBlank()) {
            Toast.makeText(this, R.string.abnormal_toast_desc_required, Toast.LENGTH_SHORT).show()
            etDesc.requestFocus()
            return
        }
        val followup = etFollowup.text.toString().trim()
        AbnormalEventStore.addRecord(
            AbnormalEventStore.AbnormalEventRecord(
                type = selectedEventType,
                status = selectedStatus,
                desc = desc,
                followup = followup
            )
        )
        Toast.makeText(this, R.string.abnormal_toast_saved, Toast.LENGTH_SHORT).show()
        // The type and status chips keep their selection after a save; only the two text fields
        // are cleared.
        etDesc.setText("")
        etFollowup.setText("")
        refreshList()
    }

    private fun refreshList() {
        // The stats count all records whatever the filter is, and the pending count comes from the
        // store rather than from this list.
        val all = AbnormalEventStore.getAllRecords()
        val total = all.size
        val pending = AbnormalEventStore.getPendingCount()
        tvStats.text = getString(R.string.abnormal_stats, total, pending)

        // Uses an exact status string match. For example, the filter "需跟进" keeps only records
        // saved with, or updated to, that status.
        val filtered = if (activeFilter != null) all.filter { it.status == activeFilter } else all
        // Clearing the old views first makes each refresh a full rebuild, so repeated calls don't
        // stack duplicate cards.
        llList.removeAllViews()

        if (filtered.isEmpty()) {
            val tv = TextView(this)
            tv.text = "当前筛选下暂无异常记录"
            tv.textSize = 13f
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            // These padding values, like the others in this method, are raw pixels, not dp.
            tv.setPadding(16, 24, 16, 24)
            llList.addView(tv)
            return
        }

        filtered.forEach { record ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(28, 22, 28, 22)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = 16 }
            }

            // 标题行：类型 · 状态 + 时间
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            // A zero width with weight 1 lets the title take the remaining space, which pushes the
            // time text to the right edge.
            header.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
                text = "${record.type} · ${record.status}"
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@AbnormalEventActivity, R.color.primary_dark))
                setTypeface(null, Typeface.BOLD)
            })
            header.addView(TextView(this).apply {
                text = fmt.format(Date(record.createdAt))
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@AbnormalEventActivity, R.color.text_gray))
            })
            card.addView(header)

            // 描述
            card.addView(TextView(this).apply {
                text = record.desc
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@AbnormalEventActivity, R.color.text_dark))
                setPadding(0, 8, 0, 0)
            })

            // 跟进
            if (record.followup.isNotBlank()) {
                card.addView(TextView(this).apply {
                    text = "后续处理：${record.followup}"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(this@AbnormalEventActivity, R.color.text_gray))
                    setPadding(0, 6, 0, 0)
                })
            }

            // 状态操作
            if (record.status != "已处理") {
                card.addView(TextView(this).apply {
                    text = "标记为已处理 ›"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(this@AbnormalEventActivity, R.color.secondary_dark))
                    setPadding(0, 10, 0, 0)
                    setOnClickListener {
                        AbnormalEventStore.updateStatus(record.id, "已处理")
                        refreshList()
                    }
                })
            }

            llList.addView(card)
        }
    }
}
