/*
 * Draws a fixed-size ring over a full track circle, with a foreground arc that grows clockwise
 * from the top in proportion to progress (0–100). The truncated integer percentage is shown in the
 * centre. Setting progress clamps the value and redraws only when it changes. onDraw recomputes
 * the ring rectangle from the current width and height on every pass.
 */
package com.solnotro.carerecord.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.solnotro.carerecord.R

import kotlin.math.min

/**
 * 圆环进度，中心文案为百分比整数。
 */
class RingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val strokeWidthPx = resources.getDimension(R.dimen.ring_progress_stroke)

    private val trackColor = ContextCompat.getColor(context, R.color.header_teal_track)
    private val foregroundColor = ContextCompat.getColor(context, R.color.header_text_primary)

    private val trackPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeWidthPx
            color = trackColor
            strokeCap = Paint.Cap.ROUND
        }

    private val fgPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeWidthPx
            color = foregroundColor
            strokeCap = Paint.Cap.ROUND
        }

    private val textPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = foregroundColor
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                16f,
                resources.displayMetrics
            )
        }

    private val rect = RectF()

    /**
     * Values outside 0..100 are clamped, so 130 becomes 100 and -5 becomes 0. Assigning the same
     * clamped value again skips invalidate.
     */
    var progress: Float = 0f
        set(value) {
            val v = value.coerceIn(0f, 100f)
            if (field != v) {
                field = v
                invalidate()
            }
        }

    /**
     * Ignores the parent's measure specs and always requests a square sized by ring_progress_size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val defPx = resources.getDimensionPixelSize(R.dimen.ring_progress_size)
        setMeasuredDimension(defPx, defPx)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the stroke is inset because the stroke is centred on the arc path, which keeps it
        // inside the view bounds. Using the smaller side keeps the ring circular if layout forces
        // a non-square size.
        val pad = strokeWidthPx / 2f
        val size = min(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val radius = size / 2f - pad
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // 底轨：完整圆环
        canvas.drawArc(rect, 0f, 360f, false, trackPaint)
        // 前景：从上方顺时针增长
        val sweep = 360f * (progress / 100f)
        // At progress 0 no foreground arc is drawn. For example, progress 25 gives a sweep of 90,
        // so the arc ends at the three o'clock position.
        if (sweep > 0f) {
            canvas.drawArc(rect, -90f, sweep, false, fgPaint)
        }

        // toInt truncates, so 99.9 is shown as 99%.
        val pct = "${progress.toInt()}%"
        val x = cx
        // ascent is negative, so shifting the baseline down by half of (ascent + descent) centres
        // the glyphs vertically on cy.
        val y = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(pct, x, y, textPaint)
    }
}
