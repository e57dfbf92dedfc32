/*
 * Builds styled Android widgets (text, buttons, icon buttons, switches, radio groups, editors,
 * sliders and canvas-drawn text) from one Context and a replaceable UiPalette. Most text widgets
 * go through type() for size, font and color and through readable() for wrapping, and their
 * backgrounds and tints come from background() and contentColors(), which read colors at call time
 * so the refresh methods can reapply a new palette. The switch, radio group and slider share one
 * flow: call the caller's save callback, quietly revert the widget under a synchronizing flag if
 * it returns false or throws, refresh UiFeedback, emit confirm or reject feedback for user clicks,
 * then call onResult. The slider hands drag state to ImmediateIntSetting in the order begin,
 * preview while dragging, release on stop, or cancel on ACTION_CANCEL.
 */
package com.melravia.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.InputType
import android.text.Layout
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.melravia.app.AppSettingsStore
import com.melravia.app.R
import com.melravia.app.UiFeedback
import com.melravia.app.UiFeedbackEvent

import java.util.Locale

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * colors is mutable; each later call to a factory or refresh method styles with whatever palette
 * is current then, while widgets built earlier keep the palette they were made with.
 */
class PocketUiControls(val context: Context, var colors: UiPalette) {
    /**
     * Fonts load on first use and are shared by type() and canvasText().
     */
    private val regular by lazy {
        context.resources.getFont(R.font.alibaba_puhuiti_3_55_regular)
    }
    private val medium by lazy {
        context.resources.getFont(R.font.alibaba_puhuiti_3_65_medium)
    }

    /**
     * Rounds to the nearest pixel, so at density 2.625 dp(16) is 42.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()
    /**
     * Unlike dp, this follows the user's font scale as well as the density.
     */
    fun sp(value: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        value,
        context.resources.displayMetrics
    )

    fun type(view: TextView, role: UiTextRole) = view.apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, role.sp)
        typeface = if (role.medium) medium else regular
        includeFontPadding = true
        // Adds only the gap between the role's target line height and the font's own spacing,
        // never a negative value; with a target of 48px and fontSpacing 40px the extra is 8px, and
        // a font already taller than the target gets 0.
        setLineSpacing((sp(role.lineSp) - paint.fontSpacing).coerceAtLeast(0f), 1f)
        setTextColor(colors.text)
        if (this is EditText) styleEditorCursor(this)
    }

    /**
     * setTextCursorDrawable only exists from API 29, so older devices get the cursor from a themed
     * wrapper picked by palette darkness, and newer ones use the plain context and
     * styleEditorCursor.
     */
    fun editorContext(): Context =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ContextThemeWrapper(
                context,
                if (colors.isDark) R.style.PocketTextInputDark else R.style.PocketTextInputLight
            )
        } else {
            context
        }

    fun styleEditorCursor(editor: EditText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // mutate() gives this editor its own drawable state instead of sharing it with other
            // users of the same resource.
            editor.setTextCursorDrawable(
                context.getDrawable(
                    if (colors.isDark) R.drawable.pocket_cursor_on_dark else R.drawable.pocket_cursor_on_light
                )?.mutate()
            )
        }
    }

    private fun readable(view: TextView) = view.apply {
        // Long text must wrap; never clip or ellipsize it.
        isSingleLine = false
        setHorizontallyScrolling(false)
        maxLines = Int.MAX_VALUE
        ellipsize = null
        // Line breaking depends on the locale; follow the app language,
        // not the operating-system language.
        textLocale = java.util.Locale.forLanguageTag(AppSettingsStore(context).uiLanguage().languageTag)
        breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    }

    /**
     * Sizing and color are applied before the wrapping rules, and the text is set last.
     */
    fun text(value: String, role: UiTextRole = UiTextRole.BODY) = readable(type(TextView(context), role)).apply {
        text = value
    }
    /**
     * The gap is kept in the layout's tag so add() can reuse it without a separate field.
     */
    fun column(gap: Int = 16) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; tag = gap }
    /**
     * Children fill the width and wrap their height; the top margin is added only when the column
     * already has a child, so the first child has no leading gap, and a tag that is not an Int
     * falls back to 16.
     */
    fun add(column: LinearLayout, child: View, gap: Int = column.tag as? Int ?: 16) =
        column.addView(child, LinearLayout.LayoutParams(-1, -2).apply { if (column.childCount > 0) topMargin = dp(gap) })

    fun addAction(column: LinearLayout, button: Button, equalTo: List<Button> = listOf(button)) =
        column.addView(
            button.apply {
                // Each peer's label width plus horizontal padding is measured and the widest wins,
                // so buttons passed together share one minimum width; a 300px label with 84px of
                // padding gives 384, which beats dp(160) = 320 at density 2.
                val contentWidth = equalTo.maxOf { peer ->
                    Math.ceil(peer.paint.measureText(peer.text.toString()).toDouble()).toInt() +
                        peer.paddingLeft + peer.paddingRight
                }
                minimumWidth = maxOf(dp(160), contentWidth)
            },
            LinearLayout.LayoutParams(-2, -2).apply {
                // Actions keep their measured width and sit at the start edge instead of
                // stretching.
                gravity = Gravity.START
                if (column.childCount > 0) topMargin = dp(16)
            }
        )

    private fun shape(color: Int, focus: Boolean = false) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(16).toFloat()
        // The focus outline is a 3dp stroke in the text color drawn over the fill.
        if (focus) setStroke(dp(3), this@PocketUiControls.colors.text)
    }

    /**
     * StateListDrawable uses the first state that matches in the order added, so a disabled view
     * never shows focus, focus wins over pressed, and the primary color appears only in the
     * default state.
     */
    private fun background(primary: Boolean = false) = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), shape(colors.surface))
        addState(intArrayOf(android.R.attr.state_focused), shape(colors.surface, true))
        addState(intArrayOf(android.R.attr.state_pressed), shape(NeutralUiTheme.pressed(colors.isDark)))
        addState(intArrayOf(), shape(if (primary) colors.primary else colors.surface))
    }

    // Text and icon colors for the disabled, focused, pressed and default states.
    internal fun contentColors(primary: Boolean) = ColorStateList(
        arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        ),
        intArrayOf(
            colors.disabled,
            colors.text,
            colors.text,
            if (primary) colors.onPrimary else colors.text
        )
    )

    fun button(label: String, primary: Boolean = false, action: () -> Unit) = Button(context).apply {
        type(this, UiTextRole.LABEL); readable(this); text = label
        isAllCaps = false; gravity = Gravity.CENTER
        minimumWidth = dp(48); minimumHeight = dp(48)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        this.background = background(primary)
        setTextColor(contentColors(primary))
        // Drops the default state-driven elevation animation so only the drawable marks the state.
        stateListAnimator = null
        UiFeedback.configure(this)
        // The action runs inside UiFeedback.perform, so feedback and the action are tied to the
        // same click.
        setOnClickListener { UiFeedback.perform(this) { action() } }
    }

    fun actionButton(label: String, primary: Boolean = false, action: () -> Unit) = button(label, primary, action).apply {
        background = background(primary)
    }

    fun iconButton(drawableId: Int, label: String, action: () -> Unit) = ImageButton(context).apply {
        // The label is the only accessible name an image button has, so a blank one is refused.
        require(label.isNotBlank())
        setImageResource(drawableId)
        imageTintList = contentColors(false)
        contentDescription = label
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = background(false)
        stateListAnimator = null
        UiFeedback.configure(this)
        setOnClickListener { UiFeedback.perform(this) { action() } }
    }

    // Reapplies the current palette after a theme change.
    fun refreshIconButton(button: ImageButton) {
        button.imageTintList = contentColors(false)
        button.background = background(false)
    }

    /**
     * Built as a normal icon button, then restyled by refreshCloseButton, which swaps in the
     * settings surface background.
     */
    fun closeButton(label: String, action: () -> Unit) = iconButton(
        R.drawable.icon_x_outline,
        label,
        action
    ).also(::refreshCloseButton)

    fun refreshCloseButton(button: ImageButton) {
        button.minimumWidth = dp(48)
        button.minimumHeight = dp(48)
        val closeIconPadding = dp(12)
        button.setPadding(
            closeIconPadding,
            closeIconPadding,
            closeIconPadding,
            closeIconPadding
        )
        button.imageTintList = contentColors(false)
        button.background = SettingsPresentation(this).surface(radius = 16)
    }

    fun switch(label: String, checked: Boolean, save: (Boolean) -> Boolean, onResult: (Boolean) -> Unit): Switch {
        // Set while the listener reverts the switch, so that programmatic change does not call
        // save again.
        var synchronizing = false
        val result = object : Switch(context) {
            // Routes the click through UiFeedback so isClicking can tell user taps from
            // programmatic changes; the return value is still super's.
            override fun performClick(): Boolean {
                var handled = false
                UiFeedback.perform(this) { handled = super.performClick() }
                return handled
            }
        }.apply {
            type(this, UiTextRole.BODY); text = label; isChecked = checked
            readable(this)
            minimumHeight = dp(48)
            minimumWidth = dp(48)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setSwitchPadding(dp(16))
            showText = false
            background = background(false)
            thumbTintList = ColorStateList.valueOf(colors.text)
            trackTintList = ColorStateList.valueOf(colors.secondary)
            UiFeedback.configure(this)
            setOnCheckedChangeListener { _, requested ->
                if (!synchronizing) {
                    // Read before save runs; only real clicks get confirm or reject feedback,
                    // programmatic toggles get none.
                    val clicked = UiFeedback.find(context)?.isClicking(this) == true
                    // A throwing save is treated like a refused one.
                    val accepted = try {
                        save(requested)
                    } catch (e: Exception) {
                        false
                    }
                    if (!accepted) {
                        synchronizing = true
                        // Restores the old state; for example a refused switch-on sets isChecked
                        // back to false, and the listener call that causes is skipped by the flag.
                        isChecked = !requested
                        synchronizing = false
                    }
                    UiFeedback.find(context)?.refresh()
                    // Feedback follows the refresh and precedes the caller's result handler.
                    if (clicked) {
                        if (accepted) {
                            UiFeedback.find(context)?.inAction(this, UiFeedbackEvent.CONFIRM)
                        } else {
                            UiFeedback.find(context)?.reject()
                        }
                    }
                    onResult(accepted)
                }
            }
        }
        return result
    }

    // Background shared by choice rows.
    fun choiceSurface(): StateListDrawable = background(false)

    fun choices(
        labels: List<String>,
        selected: Int,
        save: (Int) -> Boolean,
        onResult: (Boolean) -> Unit
    ): RadioGroup {
        // Fails fast on an empty list or an out-of-range selection.
        require(labels.isNotEmpty() && selected in labels.indices)
        var synchronizing = false
        var selectedIndex = selected
        // One generated id per label, indexed in label order, maps listener ids back to positions.
        val ids = labels.map { View.generateViewId() }
        return RadioGroup(context).apply {
            orientation = LinearLayout.VERTICAL
            labels.forEachIndexed { index, label ->
                radioOption(label, checked = false).apply {
                    id = ids[index]
                    background = choiceSurface()
                    UiFeedback.configure(this)
                }.also {
                    addView(it, RadioGroup.LayoutParams(-1, -2).apply {
                        if (index > 0) topMargin = dp(8)
                    })
                }
            }
            check(ids[selected])
            setOnCheckedChangeListener { _, id ->
                if (synchronizing) return@setOnCheckedChangeListener
                val index = ids.indexOf(id)
                // Ignores unknown ids, where indexOf gives -1, and re-selection of the option
                // already saved.
                if (index < 0 || index == selectedIndex) return@setOnCheckedChangeListener
                // Children were added in label order, so the child at this index is the option
                // that was tapped.
                val clicked = UiFeedback.find(context)?.isClicking(getChildAt(index)) == true
                val accepted = try {
                    save(index)
                } catch (e: Exception) {
                    false
                }
                if (accepted) {
                    selectedIndex = index
                } else {
                    synchronizing = true
                    // Returns the check to the last accepted option rather than the original one.
                    check(ids[selectedIndex])
                    synchronizing = false
                }
                if (clicked) {
                    if (accepted) {
                        UiFeedback.find(context)?.inAction(this, UiFeedbackEvent.CONFIRM)
                    } else {
                        UiFeedback.find(context)?.reject()
                    }
                }
                onResult(accepted)
            }
        }
    }

    fun radioOption(label: String, checked: Boolean, minHeight: Int = 48) =
        object : RadioButton(context) {
            override fun performClick(): Boolean {
                var handled = false
                val wasChecked = isChecked
                UiFeedback.perform(this) {
                    handled = super.performClick()
                    // Tapping an option that is already checked is reported as rejected.
                    if (wasChecked) UiFeedback.find(context)?.reject()
                }
                return handled
            }
        }.also { UiFeedback.configure(it) }.apply {
            type(this, UiTextRole.BODY); text = label; isChecked = checked
            // Inset the native circle from the row edges.
            buttonDrawable = requireNotNull(buttonDrawable).let {
                InsetDrawable(it, dp(8), 0, dp(8), 0)
            }
            minimumHeight = dp(minHeight)
            setPaddingRelative(dp(16), dp(12), dp(16), dp(12))
            buttonTintList = ColorStateList.valueOf(colors.text)
        }

    /**
     * The editor is built on editorContext() so older devices get the themed cursor.
     */
    fun field(label: String, value: String) = object : EditText(editorContext()) {
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
            val connection = super.onCreateInputConnection(outAttrs)
            // Multi-line editors get IME_FLAG_NO_ENTER_ACTION by default;
            // clear it so the keyboard shows the Done action.
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
            return connection
        }
    }.apply {
        type(this, UiTextRole.BODY); setText(value); contentDescription = label; hint = label
        minimumHeight = dp(48)
        minimumWidth = dp(48)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        background = background(false)
        setHintTextColor(colors.secondary)
        // Multi-line input wraps long text, and the override below keeps the Done key that
        // multi-line editors would otherwise lose.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        setHorizontallyScrolling(false)
        gravity = Gravity.START or Gravity.TOP
    }

    /**
     * Starts hidden and empty; once a caller shows it and sets text, the polite live region lets
     * screen readers announce the message.
     */
    fun error() = text("").apply {
        setTextColor(colors.error)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        visibility = View.GONE
    }

    fun slider(
        label: String,
        state: ImmediateIntSetting,
        save: (Int) -> Boolean,
        onResult: (Boolean) -> Unit
    ): SliderControl = SliderControl(label, state, save, onResult)

    /**
     * Draws one unwrapped line with its own Paint; legacyPixels, when given, replaces both the
     * text size and the line height.
     */
    fun canvasText(value: String, role: UiTextRole, legacyPixels: Float? = null) = object : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.text
            typeface = if (role.medium) medium else regular
            textSize = legacyPixels ?: sp(role.sp)
        }
        init {
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val metrics = paint.fontMetrics
            // Height is the larger of the font's top-to-bottom box and the line height, plus 4dp
            // above and below; with top -30, bottom 8 and a 40px line that is 40 + dp(8).
            val height = ceil(maxOf(
                metrics.bottom - metrics.top,
                legacyPixels ?: sp(role.lineSp)
            )).toInt() + dp(8)
            // Width is the raw text width, so long values are not wrapped or shortened here.
            val measuredWidth = ceil(paint.measureText(value)).toInt()
            setMeasuredDimension(
                resolveSize(measuredWidth, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
            )
        }
        override fun onDraw(canvas: Canvas) {
            // fontMetrics.top is negative, so this baseline puts the top of the glyph box 4dp
            // below the view's top, matching the padding added in onMeasure.
            canvas.drawText(value, 0f, dp(4) - paint.fontMetrics.top, paint)
        }
    }

    /**
     * The SeekBar works from zero, so every value is shifted by range.first on the way in and out.
     */
    inner class SliderControl(
        label: String,
        val state: ImmediateIntSetting,
        save: (Int) -> Boolean,
        onResult: (Boolean) -> Unit
    ) : LinearLayout(context) {
        val valueLabel = text(label)
        lateinit var seek: SeekBar
            private set
        private var synchronizing = false
        init {
            orientation = VERTICAL
            seek = object : SeekBar(context) {
                override fun onTouchEvent(event: MotionEvent): Boolean {
                    // A cancelled gesture drops the pending drag in state and snaps the label and
                    // thumb back to the displayed value.
                    if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                        state.cancel()
                        refresh(label)
                    }
                    return super.onTouchEvent(event)
                }
            }
            addView(valueLabel, LinearLayout.LayoutParams(-1, -2))
            addView(seek, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
            // For a range of 50..200 max is 150, and a displayed value of 100 becomes progress 50.
            seek.max = state.range.last - state.range.first
            seek.progress = state.displayed - state.range.first
            seek.minimumHeight = dp(48)
            seek.minimumWidth = dp(48)
            seek.contentDescription = label
            seek.progressTintList = ColorStateList.valueOf(colors.text)
            seek.thumbTintList = ColorStateList.valueOf(colors.text)
            seek.background = background(false)
            seek.setPadding(dp(16), 0, dp(16), 0)
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(bar: SeekBar) {
                    state.begin()
                }

                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Skips changes made in code, including the progress that refresh() writes
                    // back.
                    if (!fromUser || synchronizing) return
                    val percent = progress + state.range.first
                    // While dragging the value is only previewed; other user changes, such as
                    // keyboard or accessibility steps, are saved at once and reported.
                    if (state.dragging) {
                        state.preview(percent)
                    } else {
                        onResult(state.discrete(percent, save))
                    }
                    UiFeedback.find(context)?.refresh()
                    refresh(label)
                }
                override fun onStopTrackingTouch(bar: SeekBar) {
                    // Read before release so onResult fires only when a drag was in progress as
                    // the touch ended.
                    val wasDragging = state.dragging
                    val ok = state.release(save)
                    UiFeedback.find(context)?.refresh()
                    refresh(label)
                    if (wasDragging) onResult(ok)
                }
            })
            refresh(label)
        }
        private fun refresh(label: String) {
            // Always shows the displayed value followed by a percent sign, so after a refused save
            // the label shows what state kept.
            valueLabel.text = "$label  ${state.displayed}%"
            // The flag stops this write from being handled as a new user change.
            synchronizing = true
            seek.progress = state.displayed - state.range.first
            synchronizing = false
        }
    }
}
