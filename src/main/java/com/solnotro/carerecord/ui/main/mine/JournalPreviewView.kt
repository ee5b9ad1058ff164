/*
 * Draws a care-journal card (date, a circular stamp, a quote, then vitals, medication and
 * self-care rows) onto a cream rounded rectangle whose height is always 1.4 times its width. Both
 * onDraw and renderToBitmap pass a width to drawSticker, and it derives every size and gap from
 * that width. drawSticker calls the helpers in a fixed order, and they all share the same few
 * Paint objects, so each step sets the paint state it needs before drawing.
 */
package com.solnotro.carerecord.ui.main.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.solnotro.carerecord.R

/**
 * 护理手帐预览卡片的 Canvas 绘制。
 *
 * 设计说明：
 *  - 所有尺寸按宽度 w 等比计算，高度为 w × [ASPECT_RATIO]
 *  - [renderToBitmap] 在 [PREVIEW_BASE_W] 基准上绘制并缩放到 EXPORT_WIDTH_PX 宽
 *  - [data] 字段 setter invalidate() 触发重绘
 */
class JournalPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Holds the text for each card area; blank fields are drawn with fallback text ("—", a default
     * quote or "未记录"), except the self-care row, which is left out.
     */
    data class Data(
        val dateText: String = "",
        val stampLabel: String = "",
        val quoteText: String = "",
        val vitalsText: String = "",
        val pillText: String = "",
        val adlText: String = "",
    ) {
        /**
         * True when at least one of the six strings has a non-whitespace character, so Data() with
         * all defaults gives false.
         */
        val hasAnyContent: Boolean
            get() = listOf(
                dateText, stampLabel, quoteText,
                vitalsText, pillText, adlText,
            ).any { it.isNotBlank() }
    }

    companion object {
        private const val EXPORT_WIDTH_PX = 1080
        private const val PREVIEW_BASE_W = 1000f
        private const val ASPECT_RATIO = 1.4f
    }

    var data: Data = Data()
        set(value) {
            field = value; invalidate()
        }

    /**
     * These paints are reused by every drawing step; color, size, typeface, alignment and path
     * effect carry over from call to call, so a step that skips setting one inherits the previous
     * value.
     */
    private val paperPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Colors are resolved once from resources when the view is constructed, so they do not follow
     * later configuration changes.
     */
    private val colorPrimary = ContextCompat.getColor(context, R.color.primary)
    private val colorPrimaryDark = ContextCompat.getColor(context, R.color.primary_dark)
    private val colorTextDark = ContextCompat.getColor(context, R.color.text_dark)
    private val colorTextGray = ContextCompat.getColor(context, R.color.text_gray)
    private val colorPaper = ContextCompat.getColor(context, R.color.paper_cream_bg)
    private val colorStampBg = ContextCompat.getColor(context, R.color.stamp_sunny_bg)
    private val colorPink = ContextCompat.getColor(context, R.color.secondary)

    /**
     * Only the size from the width spec is used: a width of 500 always measures as 500×700,
     * whatever the height spec or mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = (w * ASPECT_RATIO).toInt()
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val viewW = width.toFloat()
        // Before layout the width is 0, so nothing is drawn.
        if (viewW <= 0f) return
        drawSticker(canvas, 0f, 0f, viewW)
    }

    /**
     * All metrics scale with w; at w = 1000 the padding is 80, the content spans x 80..920 and the
     * corner radius is 50.
     */
    private fun drawSticker(canvas: Canvas, left: Float, top: Float, w: Float) {
        val padding = w * 0.08f

        paperPaint.color = colorPaper
        canvas.drawRoundRect(left, top, left + w, top + w * ASPECT_RATIO, w * 0.05f, w * 0.05f, paperPaint)

        val contentX = left + padding
        val contentRight = left + w - padding
        val contentW = w - padding * 2

        // 日期（基线取日期字号）
        val dateSize = w * 0.085f
        val dateY = top + padding + dateSize
        textPaint.color = colorPrimaryDark
        textPaint.textSize = dateSize
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(data.dateText, contentX, dateY, textPaint)

        // 右上角印章
        val stampRadius = w * 0.11f
        val stampCx = contentRight - stampRadius
        // The stamp is inset in the top-right padding corner; at w = 1000 its radius is 110 and
        // its centre is at (810, 190).
        val stampCy = top + padding + stampRadius
        dotPaint.color = colorStampBg
        canvas.drawCircle(stampCx, stampCy, stampRadius, dotPaint)
        linePaint.color = colorPrimary; linePaint.strokeWidth = w * 0.008f
        canvas.drawCircle(stampCx, stampCy, stampRadius * 0.86f, linePaint)
        textPaint.color = colorPrimaryDark; textPaint.textSize = stampRadius * 0.62f; textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textAlign = Paint.Align.CENTER
        val stampText = data.stampLabel.ifBlank { "—" }
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs are centred on stampCy.
        val textY = stampCy - (textPaint.ascent() + textPaint.descent()) / 2
        canvas.drawText(stampText, stampCx, textY, textPaint)
        // drawWrappedText and drawFieldRow never set alignment, so LEFT must be restored here.
        textPaint.textAlign = Paint.Align.LEFT

        // 分割线
        var y = dateY + w * 0.04f
        val dash = w * 0.012f
        drawDashedLine(canvas, contentX, y, contentRight, y, dash, colorPrimary)

        // 名言引号
        y += w * 0.13f
        textPaint.color = colorPink; textPaint.textSize = w * 0.16f; textPaint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("\u201C", contentX, y, textPaint)
        val rowGap = w * 0.02f
        y += rowGap

        // 名言正文，最多 3 行
        textPaint.color = colorTextDark; textPaint.textSize = w * 0.062f; textPaint.typeface = Typeface.DEFAULT
        val quoteText = data.quoteText.ifBlank { "今天还没写下一句" }
        val quoteIndent = w * 0.06f
        // Lines are spaced by dateSize (0.085w) rather than by the 0.062w quote font, and a 0.03w
        // gap follows the last baseline.
        y = drawWrappedText(canvas, quoteText, contentX + quoteIndent, y, contentW - quoteIndent, dateSize, 3) + w * 0.03f

        // 分割线
        drawDashedLine(canvas, contentX, y, contentRight, y, dash, colorPrimary)

        // 体征 / 用药 / 自理
        y = drawFieldRow(canvas, contentX, y + padding, contentW, "体征", data.vitalsText) + rowGap
        y = drawFieldRow(canvas, contentX, y, contentW, "用药", data.pillText)
        // Vitals and medication rows are always drawn, with a placeholder when blank; the
        // self-care row appears only when it has text.
        if (data.adlText.isNotBlank()) {
            drawFieldRow(canvas, contentX, y + rowGap, contentW, "自理", data.adlText)
        }
    }

    /** 绘制「标签 值」一行，返回下一行的基线 y。 */
    private fun drawFieldRow(canvas: Canvas, x: Float, y: Float, availW: Float, label: String, value: String): Float {
        textPaint.color = colorTextGray
        textPaint.textSize = availW * 0.052f
        textPaint.typeface = Typeface.DEFAULT
        canvas.drawText(label, x, y, textPaint)
        val labelW = textPaint.measureText(label) + availW * 0.03f
        textPaint.color = colorTextDark
        textPaint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(value.ifBlank { "未记录" }, x + labelW, y, textPaint)
        return y + availW * 0.06f
    }

    /** 按字符折行绘制，返回最后一行的基线 y。 */
    private fun drawWrappedText(canvas: Canvas, text: String, x: Float, y: Float, maxWidth: Float, lineHeight: Float, maxLines: Int): Float {
        val lines = mutableListOf<String>()
        var current = StringBuilder()
        for (ch in text) {
            current.append(ch)
            if (textPaint.measureText(current.toString()) > maxWidth) {
                current.deleteCharAt(current.length - 1)
                lines.add(current.toString())
                current = StringBuilder()
                if (lines.size >= maxLines) break
                current.append(ch)
            }
        }
        // The remaining partial line is kept only if the line limit was not reached; empty text
        // gives no lines.
        if (lines.size < maxLines && current.isNotEmpty()) lines.add(current.toString())
        var cy = y
        for (line in lines) { canvas.drawText(line, x, cy, textPaint); cy += lineHeight }
        // With no lines drawn, this returns y minus one lineHeight, above the starting point.
        return cy - lineHeight
    }

    private fun drawDashedLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, dash: Float, color: Int) {
        linePaint.color = color; linePaint.strokeWidth = dash * 0.5f
        // The dash effect is cleared afterwards because the stamp ring on the next draw uses the
        // same linePaint and must stay solid.
        linePaint.pathEffect = DashPathEffect(floatArrayOf(dash, dash), 0f)
        canvas.drawLine(x1, y1, x2, y2, linePaint); linePaint.pathEffect = null
    }

    /**
     * Output size does not depend on the view's size: the bitmap is 1080×1512, and the card, laid
     * out at width 1000, is scaled by 1.08. Pixels outside the rounded corners stay transparent.
     */
    fun renderToBitmap(): Bitmap {
        val w = EXPORT_WIDTH_PX.toFloat()
        val bitmap = Bitmap.createBitmap(EXPORT_WIDTH_PX, (w * ASPECT_RATIO).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val scale = w / PREVIEW_BASE_W
        canvas.scale(scale, scale)
        drawSticker(canvas, 0f, 0f, PREVIEW_BASE_W)
        return bitmap
    }
}
