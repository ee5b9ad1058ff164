/*
 * One bottom tab: an icon over a label. bind sets both; the selected state tints the icon and
 * the label in the primary colour, the unselected state in grey.
 */
package com.solnotro.carerecord.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R

class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        label.textSize = 12f
        paint(false)
    }

    fun bind(@DrawableRes iconRes: Int, text: String) {
        icon.setImageResource(iconRes)
        label.text = text
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        paint(selected)
    }

    private fun paint(selected: Boolean) {
        val color = ContextCompat.getColor(context, if (selected) R.color.primary_dark else R.color.text_gray)
        label.setTextColor(color)
        icon.setColorFilter(color)
    }
}
