/*
 * Supplies shared dp metrics plus stateless layout and drawing helpers for a modal panel shell: a
 * scrim backdrop, window blur setup on Android 12 and later, bounded and animated panel height,
 * placement of the back and close buttons, and row grids. Most helpers take a `unit` function that
 * turns the dp constants into pixels and defaults to identity, so callers pass their density
 * conversion once. drawTaskShell paints the panel, asks taskShellGeometry for the layout, then
 * calls drawCloseButton, and returns the rects that callers lay out content against. The drawing
 * helpers share the caller's Paint and leave it in FILL style.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.Window
import android.view.WindowManager
import com.melravia.app.ui.NeutralUiTheme
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shared Pocket Link modal component metrics and helpers.
 */
object PocketModalComponents {
    /** Small token set for shared component typography. */
    object Typography {
        /**
         * TITLE aliases CONFIRM_TITLE, not TASK_TITLE, so BACK_ICON_SIZE (20) and
         * CHEVRON_ICON_SIZE (20 - 3 = 17) follow CONFIRM_TITLE.
         */
        const val TASK_TITLE: Float = 20f
        const val CONFIRM_TITLE: Float = 20f
        const val DISPLAY_VALUE: Float = 20f
        /** Alias for the dialog/panel title size. */
        const val TITLE: Float = CONFIRM_TITLE
        /**
         * Six other tokens alias this value, and ROW_ICON_SIZE is derived from it as 13 + 4 = 17,
         * so changing it moves all of them.
         */
        const val SUPPORTING: Float = 13f
        /** Alias for the shared secondary/subtitle text size. */
        const val SUBTITLE: Float = SUPPORTING
        const val PRIMARY: Float = 15f
        const val ROW_TITLE: Float = PRIMARY
        const val ROW_SUPPORTING: Float = SUPPORTING
        const val SECTION_LABEL: Float = SUPPORTING
        const val META: Float = SUPPORTING
        const val BODY: Float = SUPPORTING
        const val BUTTON_LABEL: Float = PRIMARY
    }

    // --- Shared dimensions / spacing (dp) ---
    const val CONTENT_PADDING: Float = 32f
    const val PANEL_PADDING_HORIZONTAL: Float = CONTENT_PADDING
    const val PANEL_PADDING_TOP: Float = 28f
    const val PANEL_PADDING_BOTTOM: Float = CONTENT_PADDING
    const val TITLE_LINE_HEIGHT: Float = 28f
    const val TITLE_CONTENT_GAP: Float = 20f
    const val SECTION_LABEL_HEIGHT: Float = 18f
    const val SECTION_CONTENT_GAP: Float = 8f
    const val ROW_HEIGHT: Float = 52f
    const val ROW_GAP: Float = 8f
    const val GROUP_GAP: Float = 16f
    const val COLUMN_GAP: Float = 16f
    const val PANEL_RADIUS: Float = 28f
    const val INNER_RADIUS: Float = 14f
    const val CONTENT_SHIFT: Float = 12f
    const val ACTION_RAIL: Float = 60f
    const val CLOSE_TRANSITION_MS: Long = 140L
    const val CONTENT_TRANSITION_MS: Long = 160L
    const val OPEN_TRANSITION_MS: Long = 180L
    const val PANEL_RESIZE_TRANSITION_MS: Long = 180L
    const val BACK_BUTTON_TITLE_SCALE: Float = 2f
    const val BACK_ICON_TITLE_SCALE: Float = 1f

    const val ROW_PADDING_START: Float = 18f
    /**
     * Works out to 32 - 12 = 20dp; rowTrailingCenterX and rowTitleBounds use it to place trailing
     * content.
     */
    const val ROW_PADDING_END: Float = PANEL_PADDING_HORIZONTAL - CONTENT_SHIFT
    const val ROW_ICON_SIZE: Float = Typography.SUBTITLE + 4f
    const val CHEVRON_ICON_SIZE: Float = Typography.TITLE - 3f

    const val BACK_ICON_SIZE: Float = Typography.TITLE

    const val CLOSE_HIT_SIZE: Float = 48f
    /**
     * Because the visual size equals the hit size, hitRectForVisual gives a zero inset for a rect
     * of this size.
     */
    const val CLOSE_VISUAL_SIZE: Float = CLOSE_HIT_SIZE
    const val CLOSE_PANEL_GAP_PORTRAIT: Float = 8f
    const val CLOSE_PANEL_GAP_LANDSCAPE: Float = 12f
    const val CLOSE_ICON_SIZE: Float = 24f
    const val CLOSE_RADIUS: Float = 16f

    const val HEADER_DIVIDERS_ALLOWED: Boolean = false

    /**
     * Used with MIN_VERTICAL_MARGIN in boundedPanelHeight; the smaller of the two caps wins.
     */
    const val MAX_AVAILABLE_HEIGHT_RATIO: Float = 0.88f
    const val MIN_VERTICAL_MARGIN: Float = 24f
    const val BACKDROP_BLUR_RADIUS: Float = 36f
    const val BACKDROP_BITMAP_SAMPLE_FACTOR: Int = 16
    const val BACKDROP_TRANSITION_MS: Long = 160L

    /**
     * Pixel-space layout of one shell. back is null for non-secondary shells, and contentTop is
     * the y where panel content may begin.
     */
    data class ShellGeometry(
        val panel: RectF,
        val title: RectF,
        val back: RectF?,
        val closeVisual: RectF,
        val contentTop: Float
    )

    /**
     * Returns the theme scrim in every case, whatever realtimeBlurAvailable is.
     */
    fun backdropColor(realtimeBlurAvailable: Boolean = supportsRealtimeBlur()): Int =
        NeutralUiTheme.scrim

    fun drawBackdrop(
        canvas: Canvas,
        bounds: RectF,
        paint: Paint,
        realtimeBlurAvailable: Boolean = supportsRealtimeBlur()
    ) {
        paint.style = Paint.Style.FILL
        paint.color = backdropColor(realtimeBlurAvailable)
        // Clears any shadow left on the shared paint by an earlier shell draw, so the scrim has no
        // shadow.
        paint.clearShadowLayer()
        canvas.drawRect(bounds, paint)
    }

    /**
     * Returns null below Android 12, so callers must cope with having no effect.
     */
    fun contentBlurEffect(radiusPx: Float = BACKDROP_BLUR_RADIUS): RenderEffect? =
        if (supportsRealtimeBlur()) {
            RenderEffect.createBlurEffect(radiusPx, radiusPx, Shader.TileMode.CLAMP)
        } else {
            null
        }

    /**
     * Configure only the activity window metadata used by the platform blur request.
     * The actual blur is produced by Android for the window behind the activity.
     */
    fun configureWindowBackdropBlur(window: Window, density: Float) {
        // Below Android 12 the window is left untouched.
        if (!supportsRealtimeBlur()) return

        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        val attributes = window.attributes
        // Converts the 36dp radius to pixels; at density 2.75 that is 99px. The value never drops
        // below 1.
        attributes.blurBehindRadius = (BACKDROP_BLUR_RADIUS * density).roundToInt().coerceAtLeast(1)
        // The modified attributes are assigned back so the window applies the new flag and radius.
        window.attributes = attributes
    }

    fun isCrossWindowBlurEnabled(windowManager: WindowManager?): Boolean {
        @Suppress("DEPRECATION")
        return supportsRealtimeBlur() && windowManager?.isCrossWindowBlurEnabled == true
    }

    fun clearWindowBackdropBlur(window: Window) {
        if (!supportsRealtimeBlur()) return

        val attributes = window.attributes
        // Masks out only the blur-behind bit and keeps every other flag.
        attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
        attributes.blurBehindRadius = 0
        window.attributes = attributes
        // Also zeroes the background blur radius, which configureWindowBackdropBlur never sets.
        window.setBackgroundBlurRadius(0)
    }

    /**
     * Build.VERSION_CODES.S is API 31.
     */
    fun supportsRealtimeBlur(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * Example: safeLeft 0, safeWidth 400, panelWidth 300 gives 50. A panel wider than the safe
     * area gets a left edge before safeLeft.
     */
    fun centeredPanelLeft(safeLeft: Float, safeWidth: Float, panelWidth: Float): Float =
        safeLeft + ((safeWidth - panelWidth) / 2f)

    fun boundedPanelHeight(
        contentHeight: Float,
        availableHeight: Float,
        unit: (Float) -> Float = { it }
    ): Float {
        val cappedByRatio = availableHeight * MAX_AVAILABLE_HEIGHT_RATIO
        val cappedByMargins = availableHeight - (unit(MIN_VERTICAL_MARGIN) * 2f)
        // Example with the identity unit and availableHeight 1000: the ratio cap is 880 and the
        // margin cap is 1000 - 48 = 952, so content of 1200 becomes 880 and content of 500 stays
        // 500. The floor of one unit keeps the cap positive on tiny screens, but content shorter
        // than the cap is never enlarged.
        return contentHeight.coerceAtMost(
            min(cappedByRatio, cappedByMargins).coerceAtLeast(unit(1f))
        )
    }

    fun animatedPanelHeight(
        startHeight: Float,
        targetHeight: Float,
        elapsedMs: Long,
        durationMs: Long = PANEL_RESIZE_TRANSITION_MS
    ): Float {
        // A non-positive duration jumps straight to the target.
        if (durationMs <= 0L || elapsedMs >= durationMs) return targetHeight
        if (elapsedMs <= 0L) return startHeight
        val progress = (elapsedMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        // Smoothstep easing. Example: start 100, target 200, 45ms of 180 gives progress 0.25,
        // eased 0.15625 and height 115.625. Halfway gives exactly 150.
        val eased = progress * progress * (3f - 2f * progress)
        return startHeight + ((targetHeight - startHeight) * eased)
    }

    /** Unified back-button treatment: 2x the section/title text size. */
    fun backButtonSize(titleTextSizePx: Float): Float = titleTextSizePx * BACK_BUTTON_TITLE_SCALE

    /** Unified back glyph treatment: exactly the section/title text size. */
    fun backIconSize(titleTextSizePx: Float): Float = titleTextSizePx * BACK_ICON_TITLE_SCALE

    fun closeVisualRect(
        panel: RectF,
        unit: (Float) -> Float = { it },
        portrait: Boolean = false
    ): RectF {
        val s = unit(CLOSE_VISUAL_SIZE)
        return if (portrait) {
            // In portrait the button sits above the panel's top-right corner, with its bottom 8dp
            // above the panel. Example with identity unit, panel top 200 and right 400: the rect
            // is (352, 144, 400, 192).
            val top = panel.top - unit(CLOSE_PANEL_GAP_PORTRAIT)
            RectF(panel.right - s, top - s, panel.right, top)
        } else {
            // In landscape the button sits 12dp to the right of the panel, top-aligned with it.
            val left = panel.right + unit(CLOSE_PANEL_GAP_LANDSCAPE)
            RectF(left, panel.top, left + s, panel.top + s)
        }
    }

    fun hitRectForVisual(visual: RectF, unit: (Float) -> Float = { it }): RectF {
        val hitSize = unit(CLOSE_HIT_SIZE)
        // Grows the rect by half the shortfall on each side, never shrinking it. A 24-wide visual
        // gets inset 12 and a 48-wide hit rect.
        val inset = max(0f, (hitSize - visual.width()) / 2f)
        return RectF(
            visual.left - inset,
            visual.top - inset,
            visual.right + inset,
            visual.bottom + inset
        )
    }

    fun taskShellGeometry(
        panel: RectF,
        titleTextSizePx: Float,
        secondary: Boolean,
        unit: (Float) -> Float = { it },
        portrait: Boolean = false,
        closeUnit: (Float) -> Float = unit
    ): ShellGeometry {
        val contentLeft = panel.left + unit(PANEL_PADDING_HORIZONTAL)
        val contentRight = panel.right - unit(PANEL_PADDING_HORIZONTAL)
        val titleTop = panel.top + unit(PANEL_PADDING_TOP)
        // With identity unit the title line spans panel.top + 28 to panel.top + 56.
        val titleBottom = titleTop + unit(TITLE_LINE_HEIGHT)

        val back = if (secondary) {
            val size = backButtonSize(titleTextSizePx)
            // titleTextSizePx is already in pixels, so it skips unit. A 20px title gives 40px,
            // which is raised to the 44-unit minimum.
            val buttonSize = max(unit(44f), size)
            RectF(contentLeft, panel.top + unit(22f), contentLeft + buttonSize, panel.top + unit(22f) + buttonSize)
        } else {
            null
        }

        // With a back button the title starts 16 units to its right; otherwise it starts at the
        // content padding.
        val titleLeft = back?.let { it.right + unit(16f) } ?: contentLeft
        val title = RectF(titleLeft, titleTop, contentRight, titleBottom)
        // closeUnit lets the close button scale separately from the rest of the shell.
        val close = closeVisualRect(panel, closeUnit, portrait)
        // The panel is copied, so later changes to the caller's rect do not alter the returned
        // geometry. With identity unit, contentTop is panel.top + 76.
        return ShellGeometry(
            panel = RectF(panel),
            title = title,
            back = back,
            closeVisual = close,
            contentTop = titleBottom + unit(TITLE_CONTENT_GAP)
        )
    }

    fun drawTaskShell(
        canvas: Canvas,
        panel: RectF,
        paint: Paint,
        surfaceColor: Int,
        borderColor: Int,
        shadowColor: Int,
        iconColor: Int,
        titleTextSizePx: Float,
        secondary: Boolean,
        portrait: Boolean = false,
        titleInsetStart: Float = 32f,
        titleInsetEnd: Float = 32f,
        showClose: Boolean = true,
        unit: (Float) -> Float = { it },
        drawTitle: (RectF) -> Unit,
        drawBackIcon: (RectF, Float, Int) -> Unit,
        drawCloseIcon: (Float, Float, Float, Int) -> Unit,
        closeUnit: (Float) -> Float = unit,
        closeSurfaceColor: Int = surfaceColor
    ): ShellGeometry {
        paint.style = Paint.Style.FILL
        paint.color = surfaceColor
        // The shadow is applied to the fill only and cleared before the border stroke, so the
        // outline casts no second shadow.
        paint.setShadowLayer(unit(24f), 0f, unit(10f), shadowColor)
        canvas.drawRoundRect(panel, unit(28f), unit(28f), paint)
        paint.clearShadowLayer()

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = unit(1f)
        paint.color = borderColor
        canvas.drawRoundRect(panel, unit(28f), unit(28f), paint)
        paint.style = Paint.Style.FILL

        // Geometry is computed after the panel is drawn, with the same unit and closeUnit, so the
        // drawn buttons match the rects returned.
        val geometry = taskShellGeometry(panel, titleTextSizePx, secondary, unit, portrait, closeUnit)
        // For primary shells the title's left edge comes from titleInsetStart instead of the panel
        // padding. Its right edge always comes from titleInsetEnd, replacing the right edge
        // taskShellGeometry computed.
        val titleRect = RectF(
            if (secondary) geometry.title.left else panel.left + unit(titleInsetStart),
            geometry.title.top,
            panel.right - unit(titleInsetEnd),
            geometry.title.bottom
        )
        // The returned geometry carries this adjusted title rect, not the one taskShellGeometry
        // produced.
        val rect = geometry.copy(
            title = titleRect
        )
        geometry.back?.let { back ->
            paint.color = surfaceColor
            // The back button gets the panel's fill and 1-unit border at radius 14, with no
            // shadow, since the shadow was already cleared.
            canvas.drawRoundRect(back, unit(14f), unit(14f), paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = unit(1f)
            paint.color = borderColor
            canvas.drawRoundRect(back, unit(14f), unit(14f), paint)
            paint.style = Paint.Style.FILL
            drawBackIcon(back, backIconSize(titleTextSizePx), iconColor)
        }
        drawTitle(titleRect)
        // When showClose is false nothing is drawn, but the returned geometry still holds the
        // closeVisual rect.
        if (showClose) {
            drawCloseButton(
                canvas,
                rect.closeVisual,
                paint,
                closeSurfaceColor,
                borderColor,
                shadowColor,
                closeUnit,
                drawCloseIcon,
                iconColor
            )
        }
        return rect
    }

    /**
     * Insets 32dp horizontally and takes top and bottom as given, already in pixels.
     */
    fun contentBounds(
        panel: RectF,
        top: Float,
        bottom: Float = panel.bottom,
        unit: (Float) -> Float = { it }
    ): RectF = RectF(
        panel.left + unit(PANEL_PADDING_HORIZONTAL),
        top,
        panel.right - unit(PANEL_PADDING_HORIZONTAL),
        bottom
    )

    fun singleColumnRows(
        panel: RectF,
        startTop: Float,
        count: Int,
        unit: (Float) -> Float = { it }
    ): List<RectF> {
        // A non-positive count gives an empty list.
        if (count <= 0) return emptyList()
        val bounds = contentBounds(panel, startTop, panel.bottom, unit)
        val rowHeight = unit(ROW_HEIGHT)
        val rowGap = unit(ROW_GAP)
        // Rows stack from startTop at a 60dp pitch (52 + 8); index 2 starts at startTop + 120.
        // panel.bottom does not limit them, so a large count runs below the panel.
        return (0 until count).map { index ->
            val top = startTop + index * (rowHeight + rowGap)
            RectF(bounds.left, top, bounds.right, top + rowHeight)
        }
    }

    fun twoColumnRows(
        panel: RectF,
        startTop: Float,
        count: Int,
        unit: (Float) -> Float = { it }
    ): List<RectF> {
        if (count <= 0) return emptyList()
        val bounds = contentBounds(panel, startTop, panel.bottom, unit)
        val rowHeight = unit(ROW_HEIGHT)
        val rowGap = unit(ROW_GAP)
        val colGap = unit(COLUMN_GAP)
        // Example: a 400-wide panel gives 336 of content width, minus the 16 gap, so 160 per
        // column.
        val colWidth = (bounds.width() - colGap) / 2f
        return (0 until count).map { index ->
            val col = index % 2
            val row = index / 2
            val left = bounds.left + col * (colWidth + colGap)
            val top = startTop + row * (rowHeight + rowGap)
            RectF(left, top, left + colWidth, top + rowHeight)
        }
    }

    fun drawRowSurface(
        canvas: Canvas,
        rect: RectF,
        paint: Paint,
        surfaceColor: Int,
        borderColor: Int,
        borderWidth: Float = 1f,
        unit: (Float) -> Float = { it }
    ) {
        paint.style = Paint.Style.FILL
        paint.color = surfaceColor
        canvas.drawRoundRect(rect, unit(INNER_RADIUS), unit(INNER_RADIUS), paint)
        paint.style = Paint.Style.STROKE
        // borderWidth is in dp and is converted with unit like the radius.
        paint.strokeWidth = unit(borderWidth)
        paint.color = borderColor
        canvas.drawRoundRect(rect, unit(INNER_RADIUS), unit(INNER_RADIUS), paint)
        paint.style = Paint.Style.FILL
    }

    fun rowTitleBounds(
        rect: RectF,
        hasTrailingControl: Boolean,
        unit: (Float) -> Float = { it }
    ): RectF {
        val left = rect.left + unit(ROW_PADDING_START)
        // A trailing control reserves 52dp on the right; otherwise 20dp of padding is kept.
        val right = rect.right - unit(if (hasTrailingControl) 52f else ROW_PADDING_END)
        return RectF(left, rect.top, right, rect.bottom)
    }

    fun rowTrailingCenterX(rect: RectF, unit: (Float) -> Float = { it }): Float =
        rect.right - unit(ROW_PADDING_END)

    fun drawCloseButton(
        canvas: Canvas,
        visualRect: RectF,
        paint: Paint,
        surfaceColor: Int,
        borderColor: Int,
        shadowColor: Int,
        unit: (Float) -> Float = { it },
        drawMaterialCloseIcon: (Float, Float, Float, Int) -> Unit,
        iconColor: Int
    ) {
        // Fill and then a 1-unit border at a 16dp radius, the same two-pass order used for the
        // panel and rows.
        paint.style = Paint.Style.FILL
        paint.color = surfaceColor
        canvas.drawRoundRect(
            visualRect,
            unit(CLOSE_RADIUS),
            unit(CLOSE_RADIUS),
            paint
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = unit(1f)
        paint.color = borderColor
        canvas.drawRoundRect(
            visualRect,
            unit(CLOSE_RADIUS),
            unit(CLOSE_RADIUS),
            paint
        )
        paint.style = Paint.Style.FILL
        // The icon is centred in the visual rect at 24dp, so it never depends on the rect's size.
        drawMaterialCloseIcon(
            visualRect.centerX(),
            visualRect.centerY(),
            unit(CLOSE_ICON_SIZE),
            iconColor
        )
    }
}
