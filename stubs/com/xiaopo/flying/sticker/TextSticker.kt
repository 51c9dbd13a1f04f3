// Stand-in for the sticker view library: a text sticker laid out with StaticLayout (the builder calls of the modified fork).
package com.xiaopo.flying.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil

class TextSticker(context: Context) : Sticker() {
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val padding = 4f * context.resources.displayMetrics.density
    private var text = ""
    private var textType: String? = null
    private var boxWidth = 0
    private var autoWidth = true
    private var alignment = Layout.Alignment.ALIGN_NORMAL
    private var alignCode = 1
    private var lineSpacing = 0f
    private var strokeWidth = 0f
    private var shadowRadius = 0f
    private var shadowColor = Color.BLACK
    private var textColor = Color.BLACK
    private var fontName: String? = null
    private var layout: StaticLayout? = null

    init {
        paint.textSize = 14f * context.resources.displayMetrics.scaledDensity
        paint.color = textColor
    }

    /** Sets the text. */
    fun setText(value: String?): TextSticker {
        text = value ?: ""
        layout = null
        return this
    }

    /** The text. */
    fun getText(): String = text

    fun setTextType(type: String?) {
        textType = type
    }

    /** The card field type this text stands for, or null. */
    fun getTextType(): String? = textType

    /** Sets the text size in pixels. */
    fun setTextSize(context: Context, size: Float): TextSticker {
        paint.textSize = size
        layout = null
        return this
    }

    internal fun textSize(): Float = paint.textSize

    /** Sets the box width (0 = as wide as the text). */
    fun setBoxWidth(width: Int): TextSticker {
        boxWidth = width
        return this
    }

    /** The box width, or 0 while the text is laid out as wide as itself. */
    internal fun boxWidth(): Int = if (autoWidth) 0 else boxWidth

    /** Bold. */
    fun setBold(bold: Boolean): TextSticker {
        paint.isFakeBoldText = bold
        return this
    }

    /** Italic. */
    fun setItalic(italic: Boolean): TextSticker {
        paint.textSkewX = if (italic) -0.25f else 0f
        return this
    }

    /** Underline. */
    fun setUnderline(underline: Boolean): TextSticker {
        paint.isUnderlineText = underline
        return this
    }

    /** Strike-through. */
    fun setStrikeThrough(strike: Boolean): TextSticker {
        paint.isStrikeThruText = strike
        return this
    }

    /** Letter spacing in ems. */
    fun setLetterSpacing(spacing: Float): TextSticker {
        paint.letterSpacing = spacing
        return this
    }

    /** Extra line spacing in pixels. */
    fun setLineSpacing(spacing: Float): TextSticker {
        lineSpacing = spacing
        return this
    }

    /** Shadow radius. */
    fun setShadowRadius(radius: Float): TextSticker {
        shadowRadius = radius
        return this
    }

    /** Shadow radius and colour. */
    fun setShadow(radius: Float, color: Int): TextSticker {
        shadowRadius = radius
        shadowColor = color
        return this
    }

    /** Text colour from "#RRGGBB", or [fallback] when it can't be read. */
    fun setTextColor(color: String?, fallback: Int): TextSticker {
        textColor = parse(color, fallback)
        return this
    }

    /** The shadow radius. */
    fun getShadowRadius(): Float = shadowRadius

    /** Shadow colour from "#RRGGBB". */
    fun setShadowColor(color: String?): TextSticker {
        shadowColor = parse(color, Color.BLACK)
        return this
    }

    /** Outline width. */
    fun setStrokeWidth(width: Float): TextSticker {
        strokeWidth = width
        return this
    }

    override fun setAlpha(alpha: Int): TextSticker {
        super.setAlpha(alpha)
        return this
    }

    /** Alignment: 1 left, 2 centre, 3 right. */
    fun setAlignment(code: Int) {
        alignCode = code.coerceIn(1, 3)
        alignment = when (code) {
            2 -> Layout.Alignment.ALIGN_CENTER
            3 -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        layout = null
    }

    /** Typeface and its font file name. */
    fun setTypeface(typeface: Typeface, name: String?) {
        paint.typeface = typeface
        fontName = name
        layout = null
    }

    /** Whether the text wraps in a fixed box width. */
    fun hasBoxWidth(): Boolean = boxWidth > 0

    /** Lays the text out wrapped in the box width. */
    fun fitToBoxWidth() {
        autoWidth = false
        relayout()
    }

    /** Lays the text out as wide as its longest line. */
    fun fitToText(fit: Boolean) {
        autoWidth = fit || boxWidth <= 0
        relayout()
    }

    fun resizeText(fit: Boolean): TextSticker {
        relayout()
        return this
    }

    /** Lays the text out again after a change. */
    fun relayout() {
        val width = if (autoWidth || boxWidth <= 0) {
            ceil(text.split('\n').maxOf { StaticLayout.getDesiredWidth(it, paint) }).toInt().coerceAtLeast(1)
        } else boxWidth
        layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(alignment).setLineSpacing(lineSpacing, 1f).setIncludePad(true).build()
    }

    private fun layout(): StaticLayout = layout ?: run { relayout(); layout!! }

    override fun getWidth(): Int = ceil(layout().width + 2 * padding).toInt()

    override fun getHeight(): Int = ceil(layout().height + 2 * padding).toInt()

    override fun draw(canvas: Canvas) {
        val l = layout()
        canvas.save()
        canvas.concat(matrix)
        canvas.translate(padding, padding)
        if (strokeWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = Color.BLACK
            paint.alpha = alphaValue
            paint.clearShadowLayer()
            l.draw(canvas)
            paint.style = Paint.Style.FILL
        }
        paint.color = textColor
        paint.alpha = alphaValue
        if (shadowRadius > 0) paint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor) else paint.clearShadowLayer()
        l.draw(canvas)
        canvas.restore()
    }

    internal fun isBold() = paint.isFakeBoldText
    internal fun isItalic() = paint.textSkewX != 0f
    internal fun isUnderline() = paint.isUnderlineText
    internal fun isStrikeThrough() = paint.isStrikeThruText
    internal fun letterSpacing() = paint.letterSpacing
    internal fun lineSpacing() = lineSpacing
    internal fun strokeWidth() = strokeWidth
    internal fun shadowColor() = shadowColor
    internal fun textColor() = textColor
    internal fun fontName() = fontName
    internal fun alignCode() = alignCode

    private fun parse(color: String?, fallback: Int): Int =
        try {
            if (color.isNullOrEmpty()) fallback else Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            fallback
        }
}
