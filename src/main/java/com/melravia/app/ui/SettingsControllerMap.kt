/*
 * Draws a controller picture and lays one blanked-out button view over each key, so taps and focus
 * on the picture reach real views. ControllerMapGeometry gives the art box, touch boxes and
 * highlight boxes in dp. onMeasure and onLayout turn these into pixels using display density.
 * dispatchDraw outlines keys that are pressed, focused, selected or listed in pressedActions.
 * Touches skip normal child dispatch: the key hit on ACTION_DOWN gets the rest of that gesture.
 */
package com.melravia.app.ui

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melravia.app.ControllerAction
import com.melravia.app.R
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class SettingsControllerMap(
    private val ui: PocketUiControls,
    private val buttons: Map<ControllerAction, View>,
    private val heightDp: Int = 192,
) : ViewGroup(ui.context) {
    private val dark = ui.colors.isDark
    private val density = resources.displayMetrics.density
    private val body = ImageView(context).apply {
        setImageResource(R.drawable.settings_controller_art)
        scaleType = ImageView.ScaleType.MATRIX
        // In dark mode the art is darkened by multiplying it with a fixed tint.
        if (dark) setColorFilter(0xFF91A3B5.toInt(), PorterDuff.Mode.MULTIPLY)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        tag = "settings.controller.shell"
    }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Key that owns the current gesture. It is set on ACTION_DOWN and cleared on UP, on CANCEL or
     * when directInteraction changes.
     */
    private var activeTouch: ControllerAction? = null
    /**
     * Keys to outline no matter what state their views are in; assigning redraws the map.
     */
    var pressedActions: Set<ControllerAction> = emptySet()
        set(value) { field = value; invalidate() }
    var directInteraction = true
        set(value) {
            // When turned off, buttons become INVISIBLE so they keep their layout slots, they
            // cannot take focus, and targetAt returns null.
            if (field == value) return
            field = value; activeTouch = null
            buttons.values.forEach { it.visibility = if (value) VISIBLE else INVISIBLE }
            descendantFocusability = if (value) FOCUS_AFTER_DESCENDANTS else FOCUS_BLOCK_DESCENDANTS
        }

    init {
        tag = "settings.controller.map"
        addView(body)
        // Every key in the geometry needs a button in the map, or getValue throws. Each button
        // loses its background, padding, image and visible text, so only the art and the drawn
        // outline show. A focus change redraws the map so the outline follows focus.
        ControllerMapGeometry.keys.forEach { key ->
            buttons.getValue(key.action).apply {
                background = null; elevation = 0f; stateListAnimator = null; setPadding(0, 0, 0, 0)
                if (this is ImageView) setImageDrawable(null)
                if (this is TextView) { text = ""; setTextColor(Color.TRANSPARENT) }
                setOnFocusChangeListener { _, _ -> this@SettingsControllerMap.invalidate() }
            }
            addView(buttons.getValue(key.action))
        }
    }

    /**
     * Selects only the button for action, and null clears them all; dispatchDraw outlines selected
     * buttons.
     */
    fun setMappingTarget(action: ControllerAction?) { buttons.forEach { (candidate, view) -> view.isSelected = candidate == action }; invalidate() }
    fun targetAt(x: Float, y: Float): ControllerAction? {
        if (!directInteraction) return null
        // Pixel positions are turned into dp because the geometry works in dp. Disabled buttons
        // are left out of the hit test.
        return ControllerMapGeometry.hit(x / density, y / density, width.toFloat() / density, height.toFloat() / density) { buttons.getValue(it).isEnabled }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 488dp by heightDp unless the parent's spec limits it.
        val w = resolveSize(ui.dp(488), widthMeasureSpec)
        val h = resolveSize(ui.dp(heightDp), heightMeasureSpec)
        setMeasuredDimension(w, h)
        body.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        val art = ControllerMapGeometry.artBox(w / density, h / density)
        ControllerMapGeometry.keys.forEach { key ->
            val box = ControllerMapGeometry.touch(key, art, w / density, h / density)
            // Size is taken as the difference of the rounded edges, so each button exactly fills
            // the rounded box that onLayout places it at, with no one-pixel gaps.
            buttons.getValue(key.action).measure(MeasureSpec.makeMeasureSpec((box.right * density).roundToInt() - (box.left * density).roundToInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((box.bottom * density).roundToInt() - (box.top * density).roundToInt(), MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        body.layout(0, 0, width, height)
        val art = ControllerMapGeometry.artBox(width / density, height / density)
        // Maps a fixed rectangle of the drawable onto the art box, centred and keeping its aspect
        // ratio; this works only because the scale type is MATRIX.
        body.imageMatrix = Matrix().apply { setRectToRect(RectF(120f, 70f, 1720f, 790f), RectF(art.left * density, art.top * density, art.right * density, art.bottom * density), Matrix.ScaleToFit.CENTER) }
        ControllerMapGeometry.keys.forEach { key ->
            val box = ControllerMapGeometry.touch(key, art, width / density, height / density)
            buttons.getValue(key.action).layout((box.left * density).roundToInt(), (box.top * density).roundToInt(), (box.left * density).roundToInt() + buttons.getValue(key.action).measuredWidth, (box.top * density).roundToInt() + buttons.getValue(key.action).measuredHeight)
        }
    }

    // The button hit on ACTION_DOWN receives the whole gesture in its own coordinates.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A gesture picks its key once, so later moves still go to that key even after the finger
        // leaves it.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) activeTouch = targetAt(event.x, event.y)
        // When no key is under the down point, false is returned and the rest of the gesture is
        // not delivered here.
        val target = activeTouch ?: return false
        val view = buttons.getValue(target)
        // A copy of the event is shifted into the button's coordinates and recycled afterwards, so
        // the caller's event is left unchanged.
        val local = MotionEvent.obtain(event).apply { offsetLocation(-view.left.toFloat(), -view.top.toFloat()) }
        val dispatched = try { view.dispatchTouchEvent(local) } finally { local.recycle() }
        // The button's pressed state may have changed, so the outline is redrawn.
        invalidate()
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) activeTouch = null
        return dispatched
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val art = ControllerMapGeometry.artBox(width / density, height / density)
        ControllerMapGeometry.keys.forEach { key ->
            val view = buttons.getValue(key.action)
            if (!view.isEnabled || !(view.isPressed || view.isFocused || view.isSelected || pressedActions.contains(key.action))) return@forEach
            val visible = ControllerMapGeometry.visible(key, art)
            val rect = RectF(visible.left * density, visible.top * density, visible.right * density, visible.bottom * density)
            // A and B get a circle-like radius of half the width; other keys get 9dp corners.
            val radius = if (key.action == ControllerAction.GBA_A || key.action == ControllerAction.GBA_B) rect.width() / 2 else ui.dp(9).toFloat()
            // A translucent fill is drawn first, then a 2dp outline in the text colour.
            ink.style = Paint.Style.FILL; ink.color = if (dark) 0x334DE2BC else 0x22127669
            canvas.drawRoundRect(rect, radius, radius, ink)
            ink.style = Paint.Style.STROKE; ink.strokeWidth = ui.dp(2).toFloat(); ink.color = ui.colors.text
            canvas.drawRoundRect(rect, radius, radius, ink)
        }
    }
}
