/*
 * The vitals history list: one row per reading with its value, time and note. A long press on a
 * row hands its item to onLongPress.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A ListAdapter: submitted lists are diffed with Diff, and only changed rows are rebound. Long
 * presses are reported through onLongPress with the row's item.
 */
class VitalRecordAdapter(
    private val onLongPress: (VitalsStore.VitalItem) -> Unit
) : ListAdapter<VitalsStore.VitalItem, VitalRecordAdapter.Holder>(Diff) {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private object Diff : DiffUtil.ItemCallback<VitalsStore.VitalItem>() {
        /**
         * Items with the same id are the same row; their contents count as unchanged only when the
         * items are equal under ==.
         */
        override fun areItemsTheSame(a: VitalsStore.VitalItem, b: VitalsStore.VitalItem) = a.id == b.id
        override fun areContentsTheSame(a: VitalsStore.VitalItem, b: VitalsStore.VitalItem) = a == b
    }

    /**
     * Shows month, day and time in the device locale, with no year.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_vital_record, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        val view = holder.itemView
        view.findViewById<TextView>(R.id.tv_vital_value).text =
            if (item.type == "bp") "${item.systolic} / ${item.diastolic} mmHg" else "${item.glucose} mmol/L"
        // createdAt is taken as epoch milliseconds.
        view.findViewById<TextView>(R.id.tv_vital_time).text = fmt.format(Date(item.createdAt))
        view.findViewById<TextView>(R.id.tv_vital_note).apply {
            text = item.note
            // Visibility is set both ways because recycled rows keep whatever an earlier item left
            // on them.
            visibility = if (item.note.isBlank()) View.GONE else View.VISIBLE
        }
        // The listener is set on every bind so it captures this row's current item; returning true
        // consumes the long press.
        view.setOnLongClickListener {
            onLongPress(item)
            true
        }
    }
}
