/*
 * Shows every MoodStampStore.Stamp value in a RecyclerView, one item per enum constant in
 * declaration order, and highlights at most one of them as selected. Tapping an item only reports
 * that stamp through onPick. The highlight moves only when setSelected is called, which stores the
 * choice and rebinds the list. StampHolder applies each stamp's background, tinted icon and label,
 * then sets scale, alpha, text color and text size according to the selected state.
 */
package com.solnotro.carerecord.ui.main.today

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.MoodStampStore

/**
 * Adapter for mood stamps
 */
class StampAdapter(
    private val onPick: (MoodStampStore.Stamp) -> Unit
) : RecyclerView.Adapter<StampAdapter.StampHolder>() {

    /**
     * Null means no stamp is highlighted. onBindViewHolder compares each stamp to this value by
     * equality.
     */
    private var selected: MoodStampStore.Stamp? = null
    /**
     * The enum constants are read once at construction, so adapter positions follow enum
     * declaration order.
     */
    private val stamps: List<MoodStampStore.Stamp> = MoodStampStore.Stamp.values().toList()

    fun setSelected(stamp: MoodStampStore.Stamp?) {
        // The rebind runs only when the value actually differs, so repeated calls with the same
        // stamp (including null to null) redraw nothing.
        val changed = this.selected != stamp
        this.selected = stamp
        if (changed) {
            // The whole list is refreshed because both the previously selected item and the newly
            // selected item need rebinding.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = stamps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_stamp, parent, false)
        return StampHolder(view)
    }

    override fun onBindViewHolder(holder: StampHolder, position: Int) {
        val stamp = stamps[position]
        holder.bind(stamp, stamp == selected)
        // The listener is reassigned on every bind, so a recycled view reports the stamp at its
        // current position.
        holder.itemView.setOnClickListener { onPick(stamp) }
    }

    class StampHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val bubble: FrameLayout = itemView.findViewById(R.id.stamp_bubble)
        private val icon: ImageView = itemView.findViewById(R.id.stamp_icon)
        private val label: TextView = itemView.findViewById(R.id.stamp_label)

        fun bind(stamp: MoodStampStore.Stamp, isSelected: Boolean) {
            // Set bubble background
            bubble.setBackgroundResource(stamp.bgRes)

            // Set icon
            icon.setImageResource(stamp.iconRes)
            icon.setColorFilter(
                ContextCompat.getColor(itemView.context, stamp.colorRes)
            )

            // Set label
            label.setText(stamp.labelRes)

            // Both branches set every property, because a recycled holder otherwise keeps the
            // scale, alpha and text style of its previous stamp.
            if (isSelected) {
                // Selected state: scale up, full opacity
                bubble.scaleX = 1.15f
                bubble.scaleY = 1.15f
                icon.alpha = 1f
                label.setTextColor(
                    ContextCompat.getColor(itemView.context, R.color.primary_dark)
                )
                label.textSize = 12.5f
            } else {
                // Default state
                bubble.scaleX = 1f
                bubble.scaleY = 1f
                icon.alpha = 0.4f
                label.setTextColor(
                    ContextCompat.getColor(itemView.context, R.color.text_gray)
                )
                label.textSize = 12f
            }
        }
    }
}
