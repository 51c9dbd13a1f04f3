// Stand-in for the sticker view library: the modified StickerView fork (card-relative placement, ids, per-sticker lock, nudge/zoom/rotate steps), written from its callers.
package com.xiaopo.flying.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import models.DrawableStickerData
import models.TextStickerData
import java.io.File
import java.io.FileOutputStream
import kotlin.math.atan2
import kotlin.math.hypot

class StickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Callbacks of the user's sticker operations. */
    interface OnStickerOperationListener {
        fun onStickerDragFinished(sticker: Sticker)
        fun onStickerDeleted(sticker: Sticker)
        fun onNothingSelected()
        fun onStickerZoomFinished(sticker: Sticker)
        fun onStickerAdded(sticker: Sticker)
        fun onStickerDoubleTapped(sticker: Sticker)
        fun onStickerPinchFinished(sticker: Sticker)
        fun onStickerClicked(sticker: Sticker)
        fun onStickerTouchedDown(sticker: Sticker)
    }

    private val stickerList = ArrayList<Sticker>()
    private var icons: List<StickerIcon> = emptyList()
    private var listener: OnStickerOperationListener? = null
    private val density = resources.displayMetrics.density
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2 * density
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(160, 0, 0, 0) }
    private var locked = false
    private var showBorder = true
    private var rendering = false
    private var cardScale = 1f

    var currentSticker: Sticker? = null
        private set
    val stickers: List<Sticker> get() = stickerList
    var lastGeneratedStickerId = 0
        private set

    // touch state
    private var mode = 0 // 0 none, 1 drag, 2 icon, 3 pinch
    private var activeIcon: StickerIcon? = null
    private val downMatrix = Matrix()
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var downDistance = 0f
    private var downAngle = 0f
    private var moved = false
    private var lastTapTime = 0L
    private var lastTapSticker: Sticker? = null

    init {
        setWillNotDraw(false)
    }

    fun setOnStickerOperationListener(l: OnStickerOperationListener?) {
        listener = l
    }

    fun setIcons(list: List<StickerIcon>) {
        icons = list
        invalidate()
    }

    /** Locks the whole view against touch. */
    fun setLocked(lock: Boolean) {
        locked = lock
    }

    /** Shows the border and icons around the selected sticker. */
    fun setShowBorder(show: Boolean) {
        showBorder = show
        invalidate()
    }

    private fun register(sticker: Sticker) {
        if (sticker.getStickerId() < lastGeneratedStickerId) lastGeneratedStickerId = sticker.getStickerId()
        stickerList.add(sticker)
    }

    /** Adds a new sticker; position 1 centres it. It becomes the selected one. */
    fun addSticker(sticker: Sticker, position: Int): StickerView {
        // Runs at once even before layout, unlike the library's StickerView, which posts the add
        // until the view is laid out; here, with a width or height of 0, fit is 0, so no scaling
        // is done and a centred sticker is shifted by minus half its size.
        val w = sticker.getWidth().coerceAtLeast(1)
        val h = sticker.getHeight().coerceAtLeast(1)
        sticker.matrix.reset()
        val fit = minOf(width / 2f / w, height / 2f / h)
        // Scales only down, never up, unlike the library, which always scales by half the smaller
        // view-to-sticker ratio: a 100 x 100 sticker in a 1000 x 800 view gets fit 4 and stays 100
        // x 100 here, where the library would draw it 400 x 400.
        if (fit in 0f..1f && fit > 0f) sticker.matrix.postScale(fit, fit)
        val s = sticker.scale()
        // Only position 1 is handled, and only as centring; the library's other position flags
        // (top, bottom, left, right) have no effect here and leave the sticker at the view's
        // top-left corner.
        if (position == 1) sticker.matrix.postTranslate((width - w * s) / 2f, (height - h * s) / 2f)
        register(sticker)
        currentSticker = sticker
        invalidate()
        listener?.onStickerAdded(sticker)
        return this
    }

    private fun place(sticker: Sticker, x: Float, y: Float, cardW: Int, cardH: Int, rotation: Float) {
        if (width > 0 && height > 0 && cardW > 0 && cardH > 0) cardScale = minOf(width.toFloat() / cardW, height.toFloat() / cardH)
        sticker.matrix.postScale(cardScale, cardScale)
        sticker.matrix.postTranslate(x * cardScale, y * cardScale)
        if (rotation != 0f) rotateTo(sticker, rotation)
        register(sticker)
        invalidate()
    }

    /** Places a text sticker at card position (x, y) of a cardW x cardH card. */
    fun placeTextSticker(sticker: Sticker, x: Float, y: Float, cardW: Int, cardH: Int, rotation: Float) {
        place(sticker, x, y, cardW, cardH, rotation)
    }

    /** Places a drawable sticker of card size w x h at card position (x, y). */
    fun placeDrawableSticker(sticker: Sticker, x: Float, y: Float, cardW: Int, cardH: Int, w: Int, h: Int, rotation: Float) {
        if (sticker is CustomDrawableSticker && w > 0 && h > 0) sticker.setSize(w, h)
        place(sticker, x, y, cardW, cardH, rotation)
    }

    /** Removes all stickers. */
    fun removeAllStickers() {
        stickerList.clear()
        currentSticker = null
        invalidate()
    }

    /** Removes the stickers with this id. */
    fun removeStickerById(id: Int) {
        stickerList.removeAll { it.getStickerId() == id }
        if (currentSticker?.let { it !in stickerList } == true) currentSticker = null
        invalidate()
    }

    /** Deletes the selected sticker. */
    fun removeCurrentSticker() {
        // Returns nothing, unlike the library's version, which returns whether a sticker was
        // removed.
        val sticker = currentSticker ?: return
        stickerList.remove(sticker)
        currentSticker = null
        invalidate()
        listener?.onStickerDeleted(sticker)
    }

    /** Deselects. */
    fun clearSelection() {
        currentSticker = null
        invalidate()
    }

    fun setStickerSelected(sticker: Sticker?) {
        currentSticker = if (sticker != null && sticker in stickerList) sticker else null
        invalidate()
    }

    /** Toggles the lock of the selected sticker. */
    fun toggleCurrentStickerLock() {
        currentSticker?.toggleLock()
        invalidate()
    }

    /** Sets the text of the selected text sticker. */
    fun setCurrentStickerText(text: String?) {
        (currentSticker as? TextSticker)?.let {
            it.setText(text)
            it.relayout()
            invalidate()
        }
    }

    private fun movable(): Sticker? = currentSticker?.takeIf { !it.isLocked() }

    private fun rotateTo(sticker: Sticker, angle: Float) {
        val c = sticker.center()
        sticker.matrix.postRotate(angle - sticker.rotation(), c.x, c.y)
    }

    private fun zoom(factor: Float) {
        val sticker = movable() ?: return
        val c = sticker.center()
        sticker.matrix.postScale(factor, factor, c.x, c.y)
        invalidate()
    }

    private fun nudge(dx: Float, dy: Float) {
        val sticker = movable() ?: return
        sticker.matrix.postTranslate(dx, dy)
        invalidate()
    }

    private fun rotateBy(degrees: Float) {
        val sticker = movable() ?: return
        rotateTo(sticker, sticker.rotation() + degrees)
        invalidate()
    }

    /** Sets the rotation of the selected sticker, in degrees. */
    fun setCurrentStickerRotation(angle: Float) {
        val sticker = movable() ?: return
        rotateTo(sticker, angle)
        invalidate()
    }

    /** One zoom step in or out. */
    fun zoomCurrentSticker(zoomIn: Boolean) = zoom(if (zoomIn) ZOOM_STEP else 1 / ZOOM_STEP)

    fun zoomIn() = zoom(ZOOM_STEP)

    fun zoomOut() = zoom(1 / ZOOM_STEP)

    fun moveUp() = nudge(0f, -NUDGE * density)

    fun moveDown() = nudge(0f, NUDGE * density)

    fun moveLeft() = nudge(-NUDGE * density, 0f)

    fun moveRight() = nudge(NUDGE * density, 0f)

    fun rotateLeft() = rotateBy(-ROTATE_STEP)

    fun rotateRight() = rotateBy(ROTATE_STEP)

    private fun values(sticker: Sticker): FloatArray = FloatArray(9).also { sticker.matrix.getValues(it) }

    /** The text sticker as card data. */
    fun toTextStickerData(sticker: Sticker): TextStickerData {
        val data = TextStickerData()
        val p = sticker.position()
        data.stickerId = sticker.getStickerId()
        data.positionX = p.x / cardScale
        data.positionY = p.y / cardScale
        data.rotation = sticker.rotation()
        data.scale = sticker.scale() / cardScale
        data.matrixValues = values(sticker)
        data.alpha = sticker.getAlpha()
        data.height = sticker.getHeight()
        if (sticker is TextSticker) {
            data.text = sticker.getText()
            data.textType = sticker.getTextType()
            data.fontName = sticker.fontName()
            data.textColor = hex(sticker.textColor())
            data.textSize = sticker.textSize()
            data.alignment = arrayOf("Left", "Center", "Right")[sticker.alignCode() - 1]
            data.width = sticker.boxWidth()
            data.shadowRadius = sticker.getShadowRadius()
            data.shadowColor = hex(sticker.shadowColor())
            data.lineSpacing = sticker.lineSpacing()
            data.letterSpacing = sticker.letterSpacing()
            data.strokeWidth = sticker.strokeWidth()
            data.isBold = sticker.isBold()
            data.isItalic = sticker.isItalic()
            data.isUnderline = sticker.isUnderline()
            data.isStrikeThrough = sticker.isStrikeThrough()
        }
        return data
    }

    /** The drawable sticker as card data. */
    fun toDrawableStickerData(sticker: Sticker): DrawableStickerData {
        val data = DrawableStickerData()
        val p = sticker.position()
        data.stickerId = sticker.getStickerId()
        data.positionX = p.x / cardScale
        data.positionY = p.y / cardScale
        data.rotation = sticker.rotation()
        data.scale = sticker.scale() / cardScale
        data.matrixValues = values(sticker)
        data.alpha = sticker.getAlpha()
        data.width = sticker.getWidth()
        data.height = sticker.getHeight()
        data.key = (sticker.relativeSticker() as? TextSticker)?.getTextType()
        if (sticker is CustomDrawableSticker) {
            data.path = sticker.path() ?: ""
            data.isResource = sticker.isResource()
            data.colorCode = sticker.colorCode() ?: ""
        }
        return data
    }

    private fun hex(color: Int) = String.format("#%06X", 0xFFFFFF and color)

    /** Renders the card (background and stickers, no selection marks) to a PNG file. */
    fun save(file: File) {
        if (width <= 0 || height <= 0) return
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        synchronized(this) {
            rendering = true
            try {
                draw(Canvas(bitmap))
            } finally {
                rendering = false
            }
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        for (sticker in stickerList.toList()) sticker.draw(canvas)
        val sticker = currentSticker
        if (rendering || !showBorder || sticker == null || sticker !in stickerList) return
        val p = sticker.corners()
        canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint)
        canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint)
        canvas.drawLine(p[6], p[7], p[4], p[5], borderPaint)
        canvas.drawLine(p[4], p[5], p[0], p[1], borderPaint)
        placeIcons(sticker)
        for (icon in icons) {
            canvas.drawCircle(icon.x, icon.y, icon.radius, iconPaint)
            icon.draw(canvas)
        }
    }

    /** Puts the icons on the corners of [sticker] as it stands now (it may have moved since the last draw). */
    private fun placeIcons(sticker: Sticker) {
        val p = sticker.corners()
        for (icon in icons) {
            val corner = icon.gravity.coerceIn(0, 3) * 2
            icon.x = p[corner]
            icon.y = p[corner + 1]
        }
    }

    internal fun startIconZoom(x: Float, y: Float) {
        val sticker = currentSticker ?: return
        downMatrix.set(sticker.matrix)
        val c = sticker.center()
        downDistance = hypot(x - c.x, y - c.y)
        downAngle = angle(c.x, c.y, x, y)
    }

    internal fun iconZoom(x: Float, y: Float) {
        val sticker = movable() ?: return
        if (downDistance <= 0f) return
        sticker.matrix.set(downMatrix)
        val c = sticker.center()
        val factor = hypot(x - c.x, y - c.y) / downDistance
        sticker.matrix.postScale(factor, factor, c.x, c.y)
        sticker.matrix.postRotate(angle(c.x, c.y, x, y) - downAngle, c.x, c.y)
        invalidate()
    }

    internal fun finishIconZoom() {
        currentSticker?.let { listener?.onStickerZoomFinished(it) }
    }

    private fun angle(x1: Float, y1: Float, x2: Float, y2: Float) =
        Math.toDegrees(atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())).toFloat()

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !locked

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (locked) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDown(event)
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2 && currentSticker != null) {
                mode = 3
                downMatrix.set(currentSticker!!.matrix)
                downDistance = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))
                downAngle = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
            }
            MotionEvent.ACTION_MOVE -> onMove(event)
            MotionEvent.ACTION_POINTER_UP -> if (mode == 3) {
                mode = 0
                currentSticker?.let { listener?.onStickerPinchFinished(it) }
            }
            MotionEvent.ACTION_UP -> onUp(event)
            MotionEvent.ACTION_CANCEL -> mode = 0
        }
        return true
    }

    private fun onDown(event: MotionEvent) {
        downX = event.x
        downY = event.y
        lastX = downX
        lastY = downY
        moved = false
        val current = currentSticker
        activeIcon = if (current != null && showBorder) icons.also { placeIcons(current) }.firstOrNull { it.hit(downX, downY) } else null
        if (activeIcon != null) {
            mode = 2
            activeIcon!!.event?.onActionDown(this, event)
            return
        }
        val touched = stickerList.lastOrNull { it.contains(downX, downY) }
        if (touched == null) {
            mode = 0
            currentSticker = null
            invalidate()
            listener?.onNothingSelected()
            return
        }
        mode = 1
        currentSticker = touched
        invalidate()
        listener?.onStickerTouchedDown(touched)
    }

    private fun onMove(event: MotionEvent) {
        if (!moved && hypot(event.x - downX, event.y - downY) > 8 * density) moved = true
        when (mode) {
            1 -> {
                val sticker = movable()
                if (sticker != null && moved) {
                    val dx = event.x - lastX
                    val dy = event.y - lastY
                    sticker.matrix.postTranslate(dx, dy)
                    stickerList.filter { it.relativeSticker() === sticker }.forEach { it.matrix.postTranslate(dx, dy) }
                    invalidate()
                }
            }
            2 -> activeIcon?.event?.onActionMove(this, event)
            3 -> {
                val sticker = movable()
                if (sticker != null && event.pointerCount >= 2 && downDistance > 0f) {
                    sticker.matrix.set(downMatrix)
                    val cx = (event.getX(0) + event.getX(1)) / 2
                    val cy = (event.getY(0) + event.getY(1)) / 2
                    val factor = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)) / downDistance
                    sticker.matrix.postScale(factor, factor, cx, cy)
                    sticker.matrix.postRotate(angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) - downAngle, cx, cy)
                    invalidate()
                }
            }
        }
        lastX = event.x
        lastY = event.y
    }

    private fun onUp(event: MotionEvent) {
        val sticker = currentSticker
        when {
            mode == 2 -> activeIcon?.event?.onActionUp(this, event)
            mode == 1 && sticker != null && moved -> if (!sticker.isLocked()) listener?.onStickerDragFinished(sticker)
            mode == 1 && sticker != null -> {
                val now = event.eventTime
                if (sticker === lastTapSticker && now - lastTapTime < DOUBLE_TAP_MS) {
                    lastTapSticker = null
                    listener?.onStickerDoubleTapped(sticker)
                } else {
                    lastTapSticker = sticker
                    lastTapTime = now
                    listener?.onStickerClicked(sticker)
                }
            }
        }
        mode = 0
        activeIcon = null
    }

    private companion object {
        const val ZOOM_STEP = 1.05f
        const val NUDGE = 2f
        const val ROTATE_STEP = 2f
        const val DOUBLE_TAP_MS = 300L
    }
}
