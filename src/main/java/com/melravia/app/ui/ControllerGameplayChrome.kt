/*
 * An Android overlay view that surrounds the game video with five rounded buttons (pause,
 * background, save, speed, load) and a tilt-driven parallax background image. Each layout pass
 * calls bind, which records the active and paused state and restyles the buttons when theme,
 * language or uiMode change. It also moves the buttons when the resolved geometry changes, starts
 * an off-thread background decode, and returns the video rect as fractions of the view size. While
 * active, resumed, unpaused and not disposed, a main-looper runnable refreshes button state every
 * 125 ms, and updateMotion restarts it after each state change. Decoded bitmaps are accepted on
 * the main thread only if their generation token is still current, and dispose stops the loop, the
 * tilt and the decoder.
 */
package com.melravia.app.ui

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.melravia.app.AppPreferences
import com.melravia.app.CartridgeBackgroundPolicy
import com.melravia.app.CartridgeTiltController
import com.melravia.app.ControllerGameplayLayout
import com.melravia.app.DeltaSkinRect
import com.melravia.app.GameplayBackgroundStore
import com.melravia.app.GameplayChromeRect
import com.melravia.app.R
import com.melravia.app.UiFeedback
import com.melravia.app.UiStrings
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * The constructor lambdas are host callbacks; busy gates background, save and load clicks, and
 * both it and canRead are re-polled on every refresh tick.
 */
class ControllerGameplayChrome(
    activity: Activity,
    private val save: () -> Unit,
    private val load: () -> Unit,
    private val advanceSpeed: () -> Unit,
    private val speed: () -> Int,
    private val pause: () -> Unit,
    private val busy: () -> Boolean,
    private val openBackground: () -> Unit = {},
    private val selectedPosition: () -> Int = { 1 },
    private val canRead: () -> Boolean = { true }
) : FrameLayout(activity) {
    // Main-looper handler; the refresh loop and every swap of the background bitmap run on it, so
    // that state is only touched on the UI thread.
    private val handler = Handler(Looper.getMainLooper())
    // A single worker thread runs decodes one at a time in submission order; dispose shuts it
    // down.
    private val decoder = Executors.newSingleThreadExecutor()
    private val store = GameplayBackgroundStore(activity)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val iconFont: Typeface = resources.getFont(R.font.material_icons)
    // Insertion order is pause, background, save, speed, load, which is also the order the buttons
    // are added as children.
    private val buttons = linkedMapOf<String, FrameLayout>()
    // Holds labels only for speed, save and load; icons holds every button except speed.
    private val texts = linkedMapOf<String, TextView>()
    private val icons = linkedMapOf<String, TextView>()
    private var preferences = AppPreferences()
    // Starts empty so the first active bind always styles the buttons.
    private var styleKey = ""
    private var active = false
    private var paused = false
    private var disposed = false
    // Incremented per decode request and on dispose; a decode result is kept only if its token
    // still equals this value.
    private var generation = 0
    private var backgroundKey: String? = null
    private var background: Bitmap? = null
    // Uptime of the last accepted load click, used for the 350 ms debounce.
    private var lastLoad = 0L
    // Counts completed refresh ticks.
    var buttonRefreshes = 0
        private set

    private var resumed = false

    // Tilt changes only invalidate the view; onDraw reads yaw and pitch to offset the image.
    private val tilt = CartridgeTiltController(this) { invalidate() }
    private val refresh = object : Runnable {
        override fun run() {
            // The tick re-checks every condition itself, because a post queued before a state
            // change may still run.
            if (!active || paused || !resumed || disposed) return
            refreshButtons()
            buttonRefreshes += 1
            handler.postDelayed(this, 125L)
        }
    }

    init {
        tag = "controller.chrome"
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Buttons are created in a fixed order; the view stays GONE until bind is called with
        // wanted set to true.
        makeButton("pause", "\ue034") { pause() }
        makeButton("background", "\ue1bc") { if (!busy()) openBackground() }
        makeButton("save", "\ue161") { if (!busy()) { save(); refreshButtons() } }
        makeButton("speed", "") { advanceSpeed(); refreshButtons() }
        makeButton("load", "\ue2c4") {
            val now = SystemClock.uptimeMillis()
            // Example: clicks at 1000 ms and 1200 ms; the second is ignored because 200 < 350, and
            // lastLoad only moves when a click is accepted.
            if (!busy() && now - lastLoad >= 350L) { lastLoad = now; load(); refreshButtons() }
        }
        visibility = GONE
    }

    // Lets the host report its resume state; updateMotion then starts or stops the refresh loop
    // and tilt.
    fun setResumed(value: Boolean) {
        resumed = value
        updateMotion()
    }

    // Converts dp to whole pixels; at density 2.75, 48 dp becomes 132 px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private fun makeButton(id: String, glyph: String, action: () -> Unit) {
        val button = FrameLayout(context).apply {
            tag = "controller.$id"
            minimumWidth = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(8), 0, dp(8), 0)
            isClickable = true
            isFocusable = true
            setOnClickListener { UiFeedback.perform(this) { action() } }
        }
        UiFeedback.configure(button)
        // An empty glyph makes a text-only button (speed) whose label auto-sizes between 10 and 18
        // sp.
        if (glyph.isEmpty()) {
            val label = TextView(context).apply {
                typeface = resources.getFont(R.font.alibaba_puhuiti_3_65_medium)
                includeFontPadding = false
                gravity = Gravity.CENTER
                maxLines = 1
                setHorizontallyScrolling(false)
                setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, TypedValue.COMPLEX_UNIT_SP)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            button.addView(label, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            texts[id] = label
        } else {
            // Save and load stack a 20 dp icon above a 12 sp label and cut the side padding to 1
            // dp to leave room for the text.
            val dualLine = id in setOf("save", "load")
            val iconSize = if (dualLine) 20 else 24
            val icon = TextView(context).apply {
                text = glyph
                typeface = iconFont
                includeFontPadding = false
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(iconSize).toFloat())
                gravity = Gravity.CENTER
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            icons[id] = icon
            if (dualLine) {
                button.setPadding(dp(1), 0, dp(1), 0)
                val content = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                content.addView(icon, LinearLayout.LayoutParams(dp(iconSize), dp(iconSize)))
                val label = TextView(context).apply {
                    typeface = resources.getFont(R.font.alibaba_puhuiti_3_65_medium)
                    includeFontPadding = false
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                content.addView(label, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
                button.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                texts[id] = label
            } else {
                button.addView(icon, LayoutParams(dp(iconSize), dp(iconSize), Gravity.CENTER))
            }
        }
        buttons[id] = button
        // Placeholder 48 dp params; bind replaces them with the resolved geometry.
        addView(button, LayoutParams(dp(48), dp(48)))
    }

    fun bind(wanted: Boolean, isPaused: Boolean, prefs: AppPreferences, width: Int, height: Int, safe: RectF): DeltaSkinRect? {
        if (disposed) return null
        // Computed before the fields are overwritten, so motion restarts only on a real
        // transition.
        val changed = active != wanted || paused != isPaused
        active = wanted
        paused = isPaused
        preferences = prefs
        visibility = if (wanted) VISIBLE else GONE
        // When the view is inactive or has no size, it is hidden and motion stops, but the stored
        // geometry and bitmap are kept.
        if (!active || width <= 0 || height <= 0) { updateMotion(); return null }
        val theme = prefs.uiTheme
        val key = "$theme:${prefs.language}:${resources.configuration.uiMode}"
        if (styleKey != key) { styleKey = key; styleButtons() }
        val resolved = ControllerGameplayLayout.resolve(width.toFloat(), height.toFloat(), resources.displayMetrics.density, safe.left, safe.top, safe.right, safe.bottom)
        // Button layout params are rebuilt only when the resolved layout differs from the stored
        // one.
        if (resolved != geometry) {
            geometry = resolved
            listOf(
                "pause" to resolved.pause,
                "background" to resolved.background,
                "save" to resolved.save,
                "speed" to resolved.speed,
                "load" to resolved.load
            ).forEach { (id, rect) ->
                buttons.getValue(id).layoutParams = LayoutParams(rect.width.roundToInt(), rect.height.roundToInt()).apply {
                    leftMargin = rect.left.roundToInt()
                    topMargin = rect.top.roundToInt()
                }
            }
            invalidate()
        }
        ensureBackground(width, height)
        if (changed) updateMotion()
        refreshButtons()
        val video = resolved.video
        // Example: width 1000 with a video left of 100 and width 800 gives x = 0.1 and width =
        // 0.8.
        return DeltaSkinRect(video.left / width.toFloat(), video.top / height.toFloat(), video.width / width.toFloat(), video.height / height.toFloat())
    }

    // Passes the system night flag (uiMode masked with UI_MODE_NIGHT_MASK) along with the theme
    // preference.
    private fun isDark(): Boolean = CartridgeBackgroundPolicy.isDarkTheme(preferences.uiTheme, resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)

    private fun styleButtons() {
        // Text colors always come from the dark palette, while the pressed and normal states get
        // different translucent fills.
        val palette = UiPalette.dark
        buttons.forEach { (id, button) ->
            button.background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), shape(0xDB293238.toInt()))
                addState(intArrayOf(), shape(0xB020282E.toInt()))
            }
            icons[id]?.setTextColor(palette.text)
            texts[id]?.setTextColor(palette.text)
            button.contentDescription = when (id) {
                "pause" -> UiStrings.get(context, R.string.ui_pause)
                "background" -> UiStrings.get(context, R.string.ui_game_background)
                "save" -> UiStrings.get(context, R.string.ui_quick_save)
                "load" -> UiStrings.get(context, R.string.ui_quick_load)
                else -> UiStrings.get(context, R.string.ui_game_speed)
            }
            button.elevation = 0f
            button.stateListAnimator = null
        }
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(16).toFloat()
    }

    private fun refreshButtons() {
        // Every button is disabled and dimmed to 55% when the host is not resumed, is paused or
        // reports busy.
        val interactive = resumed && !paused && !busy()
        buttons.values.forEach { button ->
            button.isEnabled = interactive
            button.alpha = if (interactive) 1f else 0.55f
        }
        // Load additionally requires canRead, so it can stay dimmed while the others are enabled.
        val loadReady = interactive && canRead()
        buttons.getValue("load").apply {
            isEnabled = loadReady
            alpha = if (loadReady) 1f else 0.55f
        }
        listOf("save", "load").forEach { id ->
            val value = UiStrings.get(context, R.string.save_position_value, selectedPosition())
            val text = texts.getValue(id)
            if (text.text.toString() != value) text.text = value
            // The label is reset to the 12 sp base before measuring, so the shrink is recomputed
            // from scratch each tick instead of compounding.
            val baseSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize)
            val metrics = text.paint.fontMetrics
            // Shrink the label so it fits the space left beside and under the icon.
            val horizontal = dp(48) - dp(1) * 2 - 1f
            val vertical = dp(48) - dp(20) - dp(2) - 1f
            // Example at density 2: base 24 px, horizontal 96-4-1 = 91, vertical 96-40-4-1 = 51;
            // with text 120 px wide and 30 px tall, min(24*91/120, 24*51/30) = 18.2 px, which is
            // below the 24 px cap.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize.coerceAtMost(minOf(baseSize * horizontal / text.paint.measureText(value).coerceAtLeast(1f), baseSize * vertical / (metrics.descent - metrics.ascent).coerceAtLeast(1f))))
            buttons.getValue(id).contentDescription = UiStrings.get(context, if (id == "save") R.string.save_quick_position else R.string.load_quick_position, selectedPosition())
        }
        val value = speed()
        val label = UiStrings.get(context, R.string.controller_speed_compact, value)
        if (texts.getValue("speed").text.toString() != label) texts.getValue("speed").text = label
        buttons.getValue("speed").contentDescription = UiStrings.get(context, R.string.ui_game_speed_value_times, value)
    }

    private fun updateMotion() {
        // Removing any queued tick before posting keeps only one refresh loop alive.
        handler.removeCallbacks(refresh)
        // Tilt runs only while a bitmap exists, because without one there is nothing to parallax.
        tilt.setActive(active && resumed && !paused && background != null)
        if (active && resumed && !paused && !disposed) handler.post(refresh)
    }

    private fun ensureBackground(width: Int, height: Int) {
        val imageId = store.imageId
        val key = "$imageId:$width:$height"
        // Same image and size means no new decode; any change in image id, width or height starts
        // one.
        if (key == backgroundKey) return
        backgroundKey = key
        // A newer request bumps the generation so stale decodes are dropped.
        val token = ++generation
        decoder.execute {
            // Decoding at 1.11x covers the 5.5% bleed that onDraw adds on each side (1 + 2 *
            // 0.055). A null imageId yields a null bitmap, which clears the current background.
            val bitmap = imageId?.let { store.images.decode(it, (width * 1.11f).roundToInt(), (height * 1.11f).roundToInt()) }
            handler.post {
                // Results from a superseded request, or arriving after dispose, are recycled;
                // otherwise the old bitmap is recycled before the swap.
                if (disposed || token != generation) bitmap?.recycle()
                else { background?.recycle(); background = bitmap; updateMotion(); invalidate() }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until bind has resolved a geometry.
        val layout = geometry ?: return
        val save = canvas.save()
        // The video rect is clipped out, so the fill and image never cover the game surface.
        canvas.clipOutRect(layout.video.toRectF())
        canvas.drawColor(if (isDark()) 0xFF161C21.toInt() else 0xFFCDD5D9.toInt())
        background?.let { bitmap ->
            val offset = CartridgeBackgroundPolicy.imageParallaxLayers(tilt.yaw, tilt.pitch, width, height)
            val expansionX = width * 0.055f
            val expansionY = height * 0.055f
            paint.alpha = 255
            paint.shader = null
            // A null source rect scales the whole bitmap into the bled, tilt-offset destination.
            canvas.drawBitmap(bitmap, null, RectF(
                -expansionX + offset.imageX,
                -expansionY + offset.imageY,
                width + expansionX + offset.imageX,
                height + expansionY + offset.imageY
            ), paint)
        }
        canvas.restoreToCount(save)
    }

    private fun GameplayChromeRect.toRectF() = RectF(left, top, right, bottom)

    // Repeat calls return early. Bumping generation makes any decode still in flight recycle its
    // result, and shutdown lets queued work finish without accepting new work.
    fun dispose() {
        if (disposed) return
        disposed = true
        active = false
        generation++
        handler.removeCallbacks(refresh)
        tilt.setActive(false)
        decoder.shutdown()
        background?.recycle()
        background = null
    }

    // The last resolved layout; it stays null until the first active bind with a nonzero size.
    var geometry: ControllerGameplayLayout? = null
        private set
}
