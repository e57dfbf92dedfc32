/*
 * Computes the artwork-to-screen geometry of a stretchable fullscreen GBA skin and packages it as
 * a DeltaSkinPackage. layout() scales a reference artwork (898×414 landscape, 414-wide portrait)
 * by one uniform unit. It cuts the artwork into source→target patches, places the emulator screen
 * at a 3:2 ratio and positions the controls. representation() turns a layout into normalized
 * DeltaSkinItems, using touchFrames() to enlarge hit areas and then trim overlapping ones. The
 * bezel, quick-action and contentFrame helpers reuse the same unit-scaled constants, so callers
 * must pass the layout's scale to them.
 */
package com.melravia.app

import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state: every function computes its result only from its arguments and the constants
 * below, so calls may come in any order.
 */
object FullscreenSkin {
    const val ID = "com.melravia.gba.fullscreen-purple"
    const val NAME = "全屏掌机 · 石墨"

    /**
     * The constants down to SPEED_CONTROL_FACE_HEIGHT are in reference units, and the helper
     * functions multiply them by the layout scale.
     */
    const val PORTRAIT_BEZEL_INSET = 4f
    const val PORTRAIT_SCREEN_TOP = 12f
    const val PORTRAIT_BEZEL_BOTTOM = 64f
    const val LANDSCAPE_BEZEL_INSET = 17f
    const val LANDSCAPE_BEZEL_BOTTOM = 32f
    const val PORTRAIT_SPEED_CONTROL_TOP = 20f
    const val LANDSCAPE_SPEED_CONTROL_TOP = 4f
    const val SPEED_CONTROL_FACE_HEIGHT = 22f
    /**
     * Also sets the fast-forward width and the minimum width of the quick save and quick load
     * controls in layout().
     */
    const val QUICK_ACTION_MIN_TOUCH_WIDTH = 96f
    const val QUICK_ACTION_HORIZONTAL_PADDING = 9f
    const val QUICK_ACTION_ICON_LABEL_GAP = 6f
    const val QUICK_ACTION_SIDE_GAP = 16f
    /**
     * At unit 1 the portrait panel is 408 tall, which leaves 820 − 408 = 412 units above it for
     * the screen area.
     */
    const val PORTRAIT_CONTROL_HEIGHT = 408f
    const val QUICK_ACTION_DEFAULT_FACE_WIDTH = 64f

    data class Patch(
        val source: DeltaSkinRect,
        val target: DeltaSkinRect,
        val portrait: Boolean = false,
    )

    /**
     * visualFaceWidth keeps the requested face width unchanged, while target.width may be clamped
     * to the free room.
     */
    data class Control(
        val key: String,
        val source: DeltaSkinRect,
        val target: DeltaSkinRect,
        val portrait: Boolean = false,
        val visualFaceWidth: Float? = null,
    )

    /**
     * scale is the unit factor used by layout(); controlPanel is set only for portrait layouts.
     */
    data class Layout(
        val width: Float,
        val height: Float,
        val scale: Float,
        val screen: DeltaSkinRect,
        val patches: List<Patch>,
        val controls: List<Control>,
        val controlPanel: DeltaSkinRect? = null,
    )

    /**
     * The skin's name and identifier come from the theme; the landscape representation is listed
     * first.
     */
    fun skin(directory: File, theme: FullscreenTheme.Theme = FullscreenTheme.all.first()): DeltaSkinPackage =
        DeltaSkinPackage(
            name = theme.name,
            identifier = theme.id,
            gameTypeIdentifier = "com.rileytestut.delta.game.gba",
            directory = directory,
            representations = listOf(
                representation(898f, 414f),
                representation(414f, 898f),
            ),
        )

    /**
     * The face-width parameters are in reference units and only affect the quickSave and quickLoad
     * controls.
     */
    fun layout(
        w: Float,
        h: Float,
        quickSaveFaceWidth: Float = QUICK_ACTION_DEFAULT_FACE_WIDTH,
        quickLoadFaceWidth: Float = QUICK_ACTION_DEFAULT_FACE_WIDTH,
    ): Layout {
        /**
         * Zero or negative sizes throw IllegalArgumentException, which also rules out a zero unit
         * that later divisions by unit would hit.
         */
        require(w > 0f && h > 0f)
        val landscape = w >= h
        /**
         * unit fits the reference inside the output, e.g. 1796×1000 landscape gives min(2, 2.415)
         * = 2.
         */
        val unit = if (landscape) min(w / 898f, h / 414f) else min(w / 414f, h / 820f)
        val patches = mutableListOf<Patch>()
        val controls = mutableListOf<Control>()
        val screen: DeltaSkinRect
        val controlPanel: DeltaSkinRect?
        if (landscape) {
            controlPanel = null
            val ySrc = floatArrayOf(0f, 80f, 105f, 260f, 290f, 414f)
            // Height beyond the reference layout: the middle bands take part of it, the bottom band the rest.
            val extra = h - unit * 414f
            // With h = 1000 and unit 2, extra = 172 and shift = 77.4, so the band edges become 0,
            // 160, 287.4, 597.4, 752 and 1000.
            val shift = 0.45f * extra
            val ys = floatArrayOf(0f, 80f * unit, 105f * unit + shift, 260f * unit + shift, 290f * unit + extra, h)
            // Each of the five bands yields one patch from the left artwork column (x 0–214) and
            // one from the right column (x 684–898), which is anchored to the right edge.
            for (index in 0 until ySrc.lastIndex) {
                patches += Patch(
                    source = DeltaSkinRect(0f, ySrc[index], 214f, ySrc[index + 1] - ySrc[index]),
                    target = DeltaSkinRect(0f, ys[index], 214f * unit, ys[index + 1] - ys[index]),
                )
                patches += Patch(
                    source = DeltaSkinRect(684f, ySrc[index], 214f, ySrc[index + 1] - ySrc[index]),
                    target = DeltaSkinRect(w - 214f * unit, ys[index], 214f * unit, ys[index + 1] - ys[index]),
                )
            }
            // Artwork x at or past 684 is measured from the right edge, e.g. a at 772 on width
            // 1796 maps to 1796 − 126·2 = 1544; y follows the stretched bands through yAt.
            fun ct(key: String, x: Float, y: Float, faceWidth: Float, faceHeight: Float) {
                val mappedX = if (x >= 684f) w - (898f - x) * unit else x * unit
                controls += Control(key, DeltaSkinRect(x, y, faceWidth, faceHeight), DeltaSkinRect(mappedX, yAt(ySrc, ys, y), faceWidth * unit, faceHeight * unit))
            }
            ct("dpad", 62f, 119f, 132f, 132f); ct("a", 772f, 110f, 68f, 68f); ct("b", 705f, 176f, 68f, 68f)
            ct("l", 55f, 33f, 114f, 38f); ct("r", 741f, 33f, 114f, 38f)
            ct("start", 707f, 300f, 21f, 21f); ct("select", 707f, 352f, 21f, 21f); ct("menu", 152f, 317f, 38f, 38f)
            // The screen keeps a 3:2 ratio, limited by the room between the side columns and by
            // the height; for 1796×1000 this is min(860, 1218) = 860 wide and 573.3 tall.
            val viewportW = min(w - 468f * unit, (h - 94f * unit) * 1.5f)
            val viewportH = viewportW / 1.5f
            screen = DeltaSkinRect((w - viewportW) / 2f, (h - viewportH) / 2f - 7f * unit, viewportW, viewportH)
            // These edges lie 20 units outside the screen and bound the frame grid built after the
            // branch.
            val leftEdge = screen.left - 20f * unit
            val rightEdge = screen.right + 20f * unit
            val sideW = 214f * unit
            // The screen is centred, so the right gap equals the left one and one check covers
            // both 9-unit filler strips.
            if (leftEdge > sideW) {
                patches += Patch(DeltaSkinRect(205f, 0f, 9f, 414f), DeltaSkinRect(sideW, 0f, leftEdge - sideW, h))
                patches += Patch(DeltaSkinRect(684f, 0f, 9f, 414f), DeltaSkinRect(rightEdge, 0f, w - sideW - rightEdge, h))
            }
            // The strip is filled only when space remains above the frame grid's top row, which
            // starts 40 units above the screen.
            if (screen.top > 40f * unit) {
                patches += Patch(DeltaSkinRect(214f, 0f, 470f, 8f), DeltaSkinRect(leftEdge, 0f, rightEdge - leftEdge, screen.top - 40f * unit))
            }
            // This fills whatever lies below the frame grid's bottom edge, 52 units under the
            // screen.
            if (screen.bottom + 52f * unit < h) {
                patches += Patch(DeltaSkinRect(214f, 390f, 470f, 24f), DeltaSkinRect(leftEdge, screen.bottom + 52f * unit, rightEdge - leftEdge, h - screen.bottom - 52f * unit))
            }
        } else {
            val panelHeight = PORTRAIT_CONTROL_HEIGHT * unit
            val panelTop = h - panelHeight
            controlPanel = DeltaSkinRect(0f, panelTop, w, panelHeight)
            // For 414×898 at unit 1, panelTop = 490, screenW = min(406, 603) = 406 and screenH ≈
            // 270.7, placed at y = (490 − 270.7 − 64)/2 ≈ 77.7.
            val screenW = min(w - 8f * unit, (panelTop - 88f * unit) * 1.5f)
            val screenH = screenW / 1.5f
            screen = DeltaSkinRect((w - screenW) / 2f, (panelTop - screenH - 64f * unit) / 2f, screenW, screenH)
            // The 14-unit edge strips stretch, while the 386-unit middle is centred; at width 414
            // and unit 1 the targets equal the source edges.
            val xSrc = floatArrayOf(0f, 14f, 400f, 414f)
            val mainScale = 386f * unit
            val xDst = floatArrayOf(0f, (w - mainScale) / 2f, (w + mainScale) / 2f, w)
            // The control panel artwork spans the full width; only its centre strip follows the layout scale.
            for (index in 0 until 3) {
                patches += Patch(
                    DeltaSkinRect(xSrc[index], 510f, xSrc[index + 1] - xSrc[index], 388f),
                    DeltaSkinRect(xDst[index], panelTop, xDst[index + 1] - xDst[index], panelHeight),
                    portrait = true,
                )
            }
            fun ct(key: String, x: Float, y: Float, faceWidth: Float, faceHeight: Float) {
                // Known controls sit at fixed offsets below the panel top instead of their artwork position.
                val offset = (when (key) {
                    "select", "start" -> 305f
                    "a", "dpad" -> 130f
                    "b" -> 196f
                    "l", "r" -> 44f
                    "menu" -> 354f
                    else -> y - 510f
                }) * unit
                // The a, b and dpad faces shrink by fixed factors around their unchanged top-left
                // corner.
                val shrink = if (key == "a" || key == "b") 0.9444444f else if (key == "dpad") 0.92957747f else 1f
                // x is measured from the left of the centred middle strip, so the controls stay
                // aligned with the panel artwork.
                controls += Control(key, DeltaSkinRect(x, y, faceWidth, faceHeight), DeltaSkinRect(xDst[1] + (x - 14f) * unit, panelTop + offset, faceWidth * unit * shrink, faceHeight * unit * shrink), portrait = true)
            }
            ct("dpad", 35f, 612f, 142f, 142f); ct("a", 306f, 611f, 72f, 72f); ct("b", 236f, 680f, 72f, 72f)
            ct("l", 17f, 533f, 93f, 38f); ct("r", 304f, 533f, 93f, 38f)
            ct("start", 225f, 544f, 21f, 21f); ct("select", 168f, 544f, 21f, 21f); ct("menu", 182f, 814f, 50f, 27f)
        }
        /**
         * The 3×5 frame grid draws the artwork's border around the screen; the target rows sit 40
         * units above the screen, on its edges, and at 8, 36 and 52 units below it.
         */
        val sourceX = floatArrayOf(214f, 234f, 664f, 684f)
        val sourceY = floatArrayOf(8f, 48f, 338f, 346f, 374f, 390f)
        val targetX = floatArrayOf(screen.left - 20f * unit, screen.left, screen.right, screen.right + 20f * unit)
        val targetY = floatArrayOf(
            screen.top - 40f * unit,
            screen.top,
            screen.bottom,
            screen.bottom + 8f * unit,
            screen.bottom + 36f * unit,
            screen.bottom + 52f * unit,
        )
        for (column in 0 until 3) for (row in 0 until sourceY.lastIndex) {
            // This cell is the screen itself, so no artwork is drawn over it.
            if (column == 1 && row == 1) continue
            // In the centre column, the band 28 units tall is cut from a narrower 200-unit source
            // and stretched across the screen width.
            val source = if (column == 1 && row == 3) DeltaSkinRect(340f, 346f, 200f, 28f)
            else DeltaSkinRect(sourceX[column], sourceY[row], sourceX[column + 1] - sourceX[column], sourceY[row + 1] - sourceY[row])
            patches += Patch(source, DeltaSkinRect(targetX[column], targetY[row], targetX[column + 1] - targetX[column], targetY[row + 1] - targetY[row]))
        }
        /**
         * Fast-forward is 96 units wide, centred under the screen, and its offset below the screen
         * depends on orientation.
         */
        val speedFaceWidth = QUICK_ACTION_MIN_TOUCH_WIDTH * unit
        val speedFaceHeight = 24f * unit
        controls += Control(
            key = "fastForward",
            source = DeltaSkinRect(0f, 0f, QUICK_ACTION_MIN_TOUCH_WIDTH, 24f),
            target = DeltaSkinRect(
                x = screen.centerX - speedFaceWidth / 2f,
                y = screen.bottom + (if (landscape) LANDSCAPE_SPEED_CONTROL_TOP else PORTRAIT_SPEED_CONTROL_TOP) * unit,
                width = speedFaceWidth,
                height = speedFaceHeight,
            ),
        )
        /**
         * controls.last() is the fast-forward control just added; the quick actions sit 16 units
         * to its left and right.
         */
        val fastForward = controls.last().target
        val sideGap = QUICK_ACTION_SIDE_GAP * unit
        /**
         * These are the widths that fit between the output edge and the gap. A request is raised
         * to at least 96, and then the fitting width caps it; at 898×414 the fast-forward control
         * spans 401–497, so save may reach 385 units.
         */
        val maxSaveFaceUnits = ((fastForward.left - sideGap) / unit).coerceAtLeast(0f)
        val maxLoadFaceUnits = ((w - fastForward.right - sideGap) / unit).coerceAtLeast(0f)
        val safeSaveFaceUnits = min(max(QUICK_ACTION_MIN_TOUCH_WIDTH, quickSaveFaceWidth), maxSaveFaceUnits)
        val safeLoadFaceUnits = min(max(QUICK_ACTION_MIN_TOUCH_WIDTH, quickLoadFaceWidth), maxLoadFaceUnits)
        val saveFaceWidth = safeSaveFaceUnits * unit
        /**
         * The right edge of quickSave sits exactly sideGap left of the fast-forward control.
         */
        controls += Control(
            key = "quickSave",
            source = DeltaSkinRect(0f, 0f, QUICK_ACTION_MIN_TOUCH_WIDTH, 24f),
            target = DeltaSkinRect(fastForward.left - sideGap - saveFaceWidth, fastForward.top, saveFaceWidth, speedFaceHeight),
            visualFaceWidth = quickSaveFaceWidth,
        )
        controls += Control(
            key = "quickLoad",
            source = DeltaSkinRect(0f, 0f, QUICK_ACTION_MIN_TOUCH_WIDTH, 24f),
            target = DeltaSkinRect(fastForward.right + sideGap, fastForward.top, safeLoadFaceUnits * unit, speedFaceHeight),
            visualFaceWidth = quickLoadFaceWidth,
        )
        return Layout(w, h, unit, screen, patches, controls, controlPanel)
    }

    /**
     * touchFrames returns frames in layout.controls order, so touch[index] pairs with each
     * control; dpad maps to four directions, the other controls map to a button named by key, and
     * a and b get circular masks.
     */
    fun representation(width: Float, height: Float, quickSaveFaceWidth: Float = QUICK_ACTION_DEFAULT_FACE_WIDTH, quickLoadFaceWidth: Float = QUICK_ACTION_DEFAULT_FACE_WIDTH): DeltaSkinRepresentation {
        val layout = layout(width, height, quickSaveFaceWidth, quickLoadFaceWidth)
        val touch = touchFrames(layout)
        return DeltaSkinRepresentation(
            "android",
            "edgeToEdge",
            if (width >= height) DeltaSkinOrientation.LANDSCAPE else DeltaSkinOrientation.PORTRAIT,
            width,
            height,
            null,
            false,
            DeltaSkinScreen(
                outputFrame = normalizedRect(width, height, layout.screen),
                placement = DeltaSkinPlacement.APP,
            ),
            layout.controls.mapIndexed { index, control ->
                DeltaSkinItem(
                    inputs = if (control.key == "dpad") DeltaSkinInputs.Directional("up", "down", "left", "right")
                    else DeltaSkinInputs.Buttons(listOf(control.key)),
                    frame = normalizedRect(width, height, control.target),
                    extendedFrame = normalizedRect(width, height, touch[index]),
                    placement = DeltaSkinPlacement.APP,
                    mask = if (control.key in setOf("a", "b")) DeltaSkinMask.CIRCLE else DeltaSkinMask.RECTANGLE,
                )
            },
        )
    }

    /**
     * Maps output coordinates to fractions, e.g. x 449 on width 898 becomes 0.5.
     */
    private fun normalizedRect(width: Float, height: Float, rect: DeltaSkinRect) = DeltaSkinRect(
        x = rect.x / width,
        y = rect.y / height,
        width = rect.width / width,
        height = rect.height / height,
    )

    /**
     * Grows every control's hit frame to a minimum touch size, then splits frames
     * that come too close to each other at a boundary between the two controls so
     * that a small gap stays between them. The A and B buttons may overlap.
     */
    private fun touchFrames(layout: Layout): List<DeltaSkinRect> {
        val u = layout.scale
        // The top controls are clamped to start 2 units below the screen, and their width is not
        // padded.
        val topControls = setOf("quickSave", "quickLoad", "fastForward")
        val frames = layout.controls.map { control ->
            val visual = control.target
            // Other controls may not start above the portrait panel; in landscape the limit is 0.
            val boundary = if (control.key in topControls) layout.screen.bottom + 2f * u
            else layout.controlPanel?.top ?: 0f
            val minimum = 56f * u
            // Visual size plus 20 units, at least 56 units, at most the output; a 21-unit start
            // button at unit 1 gets 56.
            val width = min(layout.width, max(if (control.key in topControls) visual.width else visual.width + 20f * u, minimum))
            // Capping the height at the space below the limit keeps the coerceIn range below
            // non-empty.
            val height = min(layout.height - boundary, max(visual.height + 20f * u, minimum))
            DeltaSkinRect(
                x = (visual.centerX - width / 2f).coerceIn(0f, layout.width - width),
                y = (visual.centerY - height / 2f).coerceIn(boundary, layout.height - height),
                width = width,
                height = height,
            )
        }.toMutableList()

        val minimumGap = 8f * u
        // Each unordered pair is visited once, and frames are replaced in place, so later pairs
        // see the already trimmed frames.
        for (first in frames.indices) {
            for (second in 0 until first) {
                val a = layout.controls[first]
                val b = layout.controls[second]
                if (a.key in setOf("a", "b") && b.key in setOf("a", "b")) continue
                val rectA = frames[first]
                val rectB = frames[second]
                // A pair needs at least 8 units of clearance on one axis to be left alone.
                val separated = rectA.right + minimumGap <= rectB.left || rectB.right + minimumGap <= rectA.left ||
                    rectA.bottom + minimumGap <= rectB.top || rectB.bottom + minimumGap <= rectA.top
                if (separated) continue

                // The gaps are measured between the visual targets, not between the grown frames;
                // a positive gap means they are apart on that axis.
                val gapX = maxOf(b.target.left - a.target.right, a.target.left - b.target.right)
                val gapY = maxOf(b.target.top - a.target.bottom, a.target.top - b.target.bottom)
                // The pair is split across x when the visuals are apart horizontally and either
                // overlap vertically or are further apart in x than in y.
                if (gapX >= 0f && (gapY < 0f || gapX > gapY)) {
                    val left = if (a.target.centerX < b.target.centerX) first else second
                    val right = if (left == first) second else first
                    val l = frames[left]
                    val r = frames[right]
                    val lt = layout.controls[left].target
                    val rt = layout.controls[right].target
                    // When the visuals are closer than 8 units, their real gap is used instead.
                    // The cut sits at the midpoint of the two centres, clamped outside both faces.
                    // For example, right/left edges at 100/120 with centres at 80/150 give a cut
                    // at 115, so the frames end at 111 and start at 119.
                    val gap = min(minimumGap, (rt.left - lt.right).coerceAtLeast(0f))
                    val boundary = ((lt.centerX + rt.centerX) / 2f).coerceIn(lt.right + gap / 2f, rt.left - gap / 2f)
                    // minOf and maxOf only shrink frames, and never cut below a frame's own
                    // extent.
                    frames[left] = rect(l.left, l.top, minOf(l.right, boundary - gap / 2f), l.bottom)
                    frames[right] = rect(maxOf(r.left, boundary + gap / 2f), r.top, r.right, r.bottom)
                } else if (gapY >= 0f) {
                    val top = if (a.target.centerY < b.target.centerY) first else second
                    val bottom = if (top == first) second else first
                    val t = frames[top]
                    val bottomFrame = frames[bottom]
                    val tt = layout.controls[top].target
                    val bt = layout.controls[bottom].target
                    val gap = min(minimumGap, (bt.top - tt.bottom).coerceAtLeast(0f))
                    val boundary = ((tt.centerY + bt.centerY) / 2f).coerceIn(tt.bottom + gap / 2f, bt.top - gap / 2f)
                    frames[top] = rect(t.left, t.top, t.right, minOf(t.bottom, boundary - gap / 2f))
                    frames[bottom] = rect(bottomFrame.left, maxOf(bottomFrame.top, boundary + gap / 2f), bottomFrame.right, bottomFrame.bottom)
                }
            }
        }
        return frames
    }

    private fun rect(left: Float, top: Float, right: Float, bottom: Float) =
        DeltaSkinRect(left, top, right - left, bottom - top)

    private fun yAt(source: FloatArray, target: FloatArray, value: Float): Float {
        // Picks the first band whose upper edge reaches the value; values outside the table
        // extrapolate from the first or last band. For example, y 119 lies in 105–260, giving
        // 287.4 + (14/155)·310 ≈ 315.4 with the earlier bands.
        val i = (0 until source.lastIndex).firstOrNull { value <= source[it + 1] } ?: source.lastIndex - 1
        val fraction = (value - source[i]) / (source[i + 1] - source[i])
        return target[i] + fraction * (target[i + 1] - target[i])
    }

    /**
     * Both sides get padding, e.g. icon 16 and label 40 give 18 + 16 + 6 + 40 = 80 units.
     */
    fun quickActionFaceWidth(iconWidth: Float, labelWidth: Float): Float =
        QUICK_ACTION_HORIZONTAL_PADDING * 2f + iconWidth + QUICK_ACTION_ICON_LABEL_GAP + labelWidth

    fun quickActionFace(target: DeltaSkinRect, scale: Float, preferredWidth: Float = QUICK_ACTION_DEFAULT_FACE_WIDTH): DeltaSkinRect {
        val height = SPEED_CONTROL_FACE_HEIGHT * scale
        // The preferred width is scaled, but the face is never wider than its hit target; it is
        // centred on the target.
        val width = min(target.width, preferredWidth * scale)
        return DeltaSkinRect(
            x = target.centerX - width / 2f,
            y = target.centerY - height / 2f,
            width = width,
            height = height,
        )
    }

    /**
     * The bezel extends 17 units left, right and above the screen, and 32 units below it, because
     * the extra height also covers the top offset.
     */
    fun landscapeBezel(screen: DeltaSkinRect, scale: Float): DeltaSkinRect {
        val horizontalInset = LANDSCAPE_BEZEL_INSET * scale
        return DeltaSkinRect(
            x = screen.left - horizontalInset,
            y = screen.top - horizontalInset,
            width = screen.width + horizontalInset * 2f,
            height = screen.height + (LANDSCAPE_BEZEL_INSET + LANDSCAPE_BEZEL_BOTTOM) * scale,
        )
    }

    /**
     * Here the bezel extends 4 units on three sides and 64 units below the screen.
     */
    fun portraitBezel(screen: DeltaSkinRect, scale: Float): DeltaSkinRect {
        val horizontalInset = PORTRAIT_BEZEL_INSET * scale
        return DeltaSkinRect(
            x = screen.left - horizontalInset,
            y = screen.top - horizontalInset,
            width = screen.width + horizontalInset * 2f,
            height = screen.height + (PORTRAIT_BEZEL_INSET + PORTRAIT_BEZEL_BOTTOM) * scale,
        )
    }

    /**
     * Grows the safe rect outward by bleeds that depend on orientation, using the same unit
     * formula as layout().
     */
    fun contentFrame(
        w: Float,
        h: Float,
        safe: DeltaSkinRect,
    ): DeltaSkinRect {
        val landscape = w >= h
        val unit = if (landscape) {
            min(w / 898f, h / 414f)
        } else {
            min(w / 414f, h / 820f)
        }
        val leftBleed = (if (landscape) 48f else 8f) * unit
        val topBleed = (if (landscape) 24f else 0f) * unit
        val rightBleed = (if (landscape) 38f else 8f) * unit
        val bottomBleed = (if (landscape) 30f else 14f) * unit
        val left = max(0f, safe.left - leftBleed)
        val top = max(0f, safe.top - topBleed)
        // This equals min(w, safe.right + rightBleed); the bottom edge is computed the same way,
        // so the result never leaves the output.
        val right = w - max(0f, w - safe.right - rightBleed)
        val bottom = h - max(0f, h - safe.bottom - bottomBleed)
        return DeltaSkinRect(left, top, right - left, bottom - top)
    }
}
