/*
 * Shows four summary cards for diet, water, pain and sleep, and a list of recent records, all read
 * from DietStore and WaterIntakeStore. Tapping a card opens one shared bottom-sheet layout. The
 * mode constant picks which panel is visible and what the save button does. Each save writes to a
 * store and then calls refreshAll, which re-reads the stores so the cards and list match what was
 * stored. Views are bound once in onCreate before any render call, because the render methods use
 * the lateinit view fields.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DietStore
import com.solnotro.carerecord.util.WaterIntakeStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 饮食 / 饮水 / 疼痛 / 睡眠记录。
 */
class DietWellnessActivity : AppCompatActivity() {

    /**
     * These modes are only compared for equality: in openSheet they pick the visible panel and the
     * when branch that wires the save button.
     */
    companion object {
        private const val MODE_DIET      = 0
        private const val MODE_WATER     = 1
        private const val MODE_PAIN      = 2
        private const val MODE_SLEEP     = 3
    }

    /**
     * These are assigned in bindViews; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvSummaryDiet: TextView
    private lateinit var tvSummaryWater: TextView
    private lateinit var tvSummaryPain: TextView
    private lateinit var tvSummarySleep: TextView
    private lateinit var llRecentContainer: LinearLayout
    private lateinit var tvRecentEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diet_wellness)

        // Must run before refreshAll, which writes into the bound summary and list views.
        bindViews()
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<View>(R.id.card_summary_diet).setOnClickListener   { openSheet(MODE_DIET) }
        findViewById<View>(R.id.card_summary_water).setOnClickListener  { openSheet(MODE_WATER) }
        findViewById<View>(R.id.card_summary_pain).setOnClickListener   { openSheet(MODE_PAIN) }
        findViewById<View>(R.id.card_summary_sleep).setOnClickListener  { openSheet(MODE_SLEEP) }

        // First render; after this, stores are re-read only after a save or a quick water add.
        refreshAll()
    }

    private fun bindViews() {
        tvSummaryDiet      = findViewById(R.id.tv_summary_diet)
        tvSummaryWater     = findViewById(R.id.tv_summary_water)
        tvSummaryPain      = findViewById(R.id.tv_summary_pain)
        tvSummarySleep     = findViewById(R.id.tv_summary_sleep)
        llRecentContainer  = findViewById(R.id.ll_recent_container)
        tvRecentEmpty      = findViewById(R.id.tv_recent_empty)
    }

    /**
     * The two renders are independent. Both re-query the stores rather than caching, so a refresh
     * always reflects the latest writes.
     */
    private fun refreshAll() {
        renderSummaries()
        renderRecentRecords()
    }

    /** 概要卡片文案 */
    private fun renderSummaries() {
        // Shows the first element of the list the store returns; an empty list gives null and the
        // placeholder text.
        val latestDiet = DietStore.getAllDietRecords().firstOrNull()
        tvSummaryDiet.text = if (latestDiet == null) {
            "暂无记录 · 点击录入"
        } else {
            "${latestDiet.mealType} · 食欲${latestDiet.appetite}"
        }

        val todayWater = WaterIntakeStore.getTodayWaterMl()
        // Any total of zero or below is shown as 0 ml with the prompt to record.
        tvSummaryWater.text = if (todayWater <= 0) {
            "0 ml\n点击记录饮水"
        } else {
            "$todayWater ml\n点击快速补水"
        }

        val latestPain = DietStore.getAllPainRecords().firstOrNull()
        tvSummaryPain.text = if (latestPain == null) {
            "暂无记录 · 点击评估"
        } else {
            "${latestPain.part} · ${latestPain.level}/10 级"
        }

        val latestSleep = DietStore.getAllSleepRecords().firstOrNull()
        tvSummarySleep.text = if (latestSleep == null) {
            "暂无记录 · 点击录入"
        } else {
            "${latestSleep.quality} · ${latestSleep.hours} 小时"
        }
    }

    /**
     * Builds a new dialog and inflates a new view on every call. Chip selection, text fields and
     * seek bar therefore start fresh each time, and all listeners below capture this view.
     */
    private fun openSheet(mode: Int) {
        val dialog = BottomSheetDialog(this)
        val view   = layoutInflater.inflate(R.layout.dialog_diet_sheet, null)
        dialog.setContentView(view)

        val sheetTitle = view.findViewById<TextView>(R.id.diet_sheet_title)
        val panelDiet      = view.findViewById<View>(R.id.panel_sheet_diet)
        val panelWater     = view.findViewById<View>(R.id.panel_sheet_water)
        val panelPain      = view.findViewById<View>(R.id.panel_sheet_pain)
        val panelSleep     = view.findViewById<View>(R.id.panel_sheet_sleep)
        val btnSave        = view.findViewById<Button>(R.id.btn_sheet_save)

        // For a known mode, exactly one panel is visible and the others are GONE.
        panelDiet.visibility      = if (mode == MODE_DIET)      View.VISIBLE else View.GONE
        panelWater.visibility     = if (mode == MODE_WATER)     View.VISIBLE else View.GONE
        panelPain.visibility      = if (mode == MODE_PAIN)      View.VISIBLE else View.GONE
        panelSleep.visibility     = if (mode == MODE_SLEEP)     View.VISIBLE else View.GONE

        when (mode) {
            MODE_DIET -> {
                sheetTitle.setText(R.string.diet_card_meal)
                // Chips and labels are parallel lists: the chip at index i saves the label at
                // index i, so both lists must keep the same order.
                val chipMeals = listOf<TextView>(
                    view.findViewById(R.id.chip_meal_breakfast),
                    view.findViewById(R.id.chip_meal_lunch),
                    view.findViewById(R.id.chip_meal_dinner),
                    view.findViewById(R.id.chip_meal_snack)
                )
                val labels = listOf(
                    getString(R.string.diet_meal_breakfast),
                    getString(R.string.diet_meal_lunch),
                    getString(R.string.diet_meal_dinner),
                    getString(R.string.diet_meal_snack)
                )
                val chipAppetite = listOf<TextView>(
                    view.findViewById(R.id.chip_appetite_normal),
                    view.findViewById(R.id.chip_appetite_low),
                    view.findViewById(R.id.chip_appetite_good),
                    view.findViewById(R.id.chip_appetite_refuse)
                )
                val appetiteLabels = listOf(
                    getString(R.string.diet_appetite_normal),
                    getString(R.string.diet_appetite_low),
                    getString(R.string.diet_appetite_good),
                    getString(R.string.diet_appetite_refuse)
                )

                // The lambda writes this captured local, and the save listener reads it later. It
                // starts at 0 to match the pre-selected first chip.
                var mealIdx = 0
                bindChipGroup(chipMeals) { mealIdx = it }
                // Only marks the first chip visually; bindChipGroup does not select anything by
                // itself.
                chipMeals[0].isSelected = true

                var appetiteIdx = 0
                bindChipGroup(chipAppetite) { appetiteIdx = it }
                chipAppetite[0].isSelected = true

                btnSave.setOnClickListener {
                    val content = view.findViewById<EditText>(R.id.et_diet_content)
                        .text.toString().trim()
                    // Empty or non-numeric input becomes 0. For example, "250" adds 250 ml to
                    // today's water and saves waterMl = 250. "abc" adds nothing but still saves
                    // the record with 0.
                    val water = view.findViewById<EditText>(R.id.et_diet_water)
                        .text.toString().trim().toIntOrNull() ?: 0
                    if (water > 0) {
                        WaterIntakeStore.addWater(water)
                    }
                    // The record is saved even when the content text is empty.
                    DietStore.addDietRecord(
                        DietStore.DietRecord(
                            mealType = labels[mealIdx],
                            appetite = appetiteLabels[appetiteIdx],
                            content = content,
                            waterMl = water
                        )
                    )
                    Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
                    // Refreshes the cards and the recent list before the sheet closes, so the new
                    // record shows at once.
                    refreshAll()
                    dialog.dismiss()
                }
            }

            MODE_WATER -> {
                sheetTitle.setText(R.string.diet_card_water)
                val tvCurrent = view.findViewById<TextView>(R.id.tv_sheet_water_current)
                syncWaterText(tvCurrent)
                // Quick-add buttons write to the store immediately and keep the sheet open. They
                // update the sheet's total and the summary cards, but not the recent list.
                view.findViewById<View>(R.id.btn_water_add_200).setOnClickListener {
                    WaterIntakeStore.addWater(200)
                    syncWaterText(tvCurrent)
                    renderSummaries()
                }
                view.findViewById<View>(R.id.btn_water_add_500).setOnClickListener {
                    WaterIntakeStore.addWater(500)
                    syncWaterText(tvCurrent)
                    renderSummaries()
                }
                // Water is already stored by the quick-add buttons, so this button only closes the
                // sheet.
                btnSave.setText(android.R.string.ok)
                btnSave.setOnClickListener { dialog.dismiss() }
            }

            MODE_PAIN -> {
                sheetTitle.setText(R.string.diet_card_pain)
                val seekBar = view.findViewById<SeekBar>(R.id.sb_pain_level)
                val tvLevel = view.findViewById<TextView>(R.id.tv_pain_level)
                // The initial label uses the seek bar's progress as set by the layout, before any
                // user change.
                tvLevel.text = getString(R.string.diet_pain_level_format, seekBar.progress)
                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                        // Runs for every progress change, whether or not it comes from the user,
                        // so the label always shows the current value.
                        tvLevel.text = getString(R.string.diet_pain_level_format, progress)
                    }
                    override fun onStartTrackingTouch(s: SeekBar) {}
                    override fun onStopTrackingTouch(s: SeekBar) {}
                })

                val chipParts = listOf<TextView>(
                    view.findViewById(R.id.chip_part_head),
                    view.findViewById(R.id.chip_part_neck),
                    view.findViewById(R.id.chip_part_back),
                    view.findViewById(R.id.chip_part_joint),
                    view.findViewById(R.id.chip_part_abdomen),
                    view.findViewById(R.id.chip_part_other)
                )
                val partLabels = listOf(
                    getString(R.string.diet_pain_part_head),
                    getString(R.string.diet_pain_part_neck),
                    getString(R.string.diet_pain_part_back),
                    getString(R.string.diet_pain_part_joint),
                    getString(R.string.diet_pain_part_abdomen),
                    getString(R.string.diet_pain_part_other)
                )
                var partIdx = 0
                bindChipGroup(chipParts) { partIdx = it }
                chipParts[0].isSelected = true

                btnSave.setOnClickListener {
                    DietStore.addPainRecord(
                        DietStore.PainRecord(
                            level = seekBar.progress,
                            part = partLabels[partIdx]
                        )
                    )
                    Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
                    refreshAll()
                    dialog.dismiss()
                }
            }

            MODE_SLEEP -> {
                sheetTitle.setText(R.string.diet_card_sleep)
                val chipQualities = listOf<TextView>(
                    view.findViewById(R.id.chip_sleep_good),
                    view.findViewById(R.id.chip_sleep_normal),
                    view.findViewById(R.id.chip_sleep_poor),
                    view.findViewById(R.id.chip_sleep_insomnia)
                )
                val qualityLabels = listOf(
                    getString(R.string.diet_sleep_quality_good),
                    getString(R.string.diet_sleep_quality_normal),
                    getString(R.string.diet_sleep_quality_poor),
                    getString(R.string.diet_sleep_quality_insomnia)
                )
                var qualityIdx = 0
                bindChipGroup(chipQualities) { qualityIdx = it }
                chipQualities[0].isSelected = true

                val etHours = view.findViewById<EditText>(R.id.et_sleep_hours)
                btnSave.setOnClickListener {
                    // Unparseable or empty text becomes -1, which the range check rejects. The
                    // bounds are inclusive: "7.5", "0" and "24" are accepted, while "25" is
                    // rejected.
                    val hours = etHours.text.toString().trim().toFloatOrNull() ?: -1f
                    if (hours < 0 || hours > 24) {
                        Toast.makeText(this, R.string.diet_sleep_invalid, Toast.LENGTH_SHORT).show()
                        // Leaves the sheet open with the entered text kept, so the value can be
                        // corrected.
                        return@setOnClickListener
                    }
                    DietStore.addSleepRecord(
                        DietStore.SleepRecord(
                            quality = qualityLabels[qualityIdx],
                            hours = hours
                        )
                    )
                    Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
                    refreshAll()
                    dialog.dismiss()
                }
            }
        }

        dialog.show()
    }

    /**
     * Re-reads today's total from the store on every call instead of keeping a running count.
     */
    private fun syncWaterText(tvCurrent: TextView) {
        val today = WaterIntakeStore.getTodayWaterMl()
        tvCurrent.text = getString(R.string.quick_note_water_label, today)
    }

    /**
     * Makes the chips a single-choice group. A tap selects only the tapped chip, clears all
     * others, then reports its index. Tapping the already-selected chip reports the same index
     * again.
     */
    private fun bindChipGroup(chips: List<TextView>, onSelect: (Int) -> Unit) {
        chips.forEachIndexed { index, chip ->
            chip.setOnClickListener {
                chips.forEachIndexed { i, other -> other.isSelected = i == index }
                onSelect(index)
            }
        }
    }

    private fun renderRecentRecords() {
        // Asks for at most 20 items. The container is cleared first so repeated refreshes do not
        // stack duplicate rows.
        val items = DietStore.getRecentRecords(20)
        llRecentContainer.removeAllViews()

        // When the list is empty, only the empty-state text is shown and the container is hidden.
        if (items.isEmpty()) {
            tvRecentEmpty.visibility = View.VISIBLE
            llRecentContainer.visibility = View.GONE
            return
        }

        tvRecentEmpty.visibility = View.GONE
        llRecentContainer.visibility = View.VISIBLE

        // Formats createdAt, used as epoch milliseconds, as month-day and 24-hour time with no
        // year, in the device's default locale.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        // Each row is inflated against the container without attaching, so it gets the container's
        // layout params, and is then added explicitly.
        items.forEach { item ->
            val row = layoutInflater.inflate(
                R.layout.item_diet_recent,
                llRecentContainer,
                false
            )
            row.findViewById<TextView>(R.id.tv_recent_title).text = item.title
            row.findViewById<TextView>(R.id.tv_recent_subtitle).text = item.subtitle
            row.findViewById<TextView>(R.id.tv_recent_time).text =
                fmt.format(Date(item.createdAt))
            llRecentContainer.addView(row)
        }
    }
}
