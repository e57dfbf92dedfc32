/*
 * Renders a fullscreen handheld-style skin on an Android Canvas, in two layers. The static layer
 * (chassis, most control faces and the start/select labels) is drawn once per size, safe area,
 * theme and label set into an ARGB bitmap. That drawing runs on a shared background thread using a
 * separate renderer instance, and the results are cached in a small LRU map. Each frame, draw
 * blits the current bitmap and then paints the live parts on top: the speed pill, the quick save
 * and load shortcuts with their tap pulses, and eased press animations for pressed controls. The
 * return value of draw tells the caller whether more frames are needed.
 */
package com.melravia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.min

/**
 * Only released is volatile; all other mutable fields are read and written by draw and by the
 * preparation callback posted to the main looper.
 */
class FullscreenSkinRenderer(private val context: Context) {
    /**
     * Cache key for a prepared scene; data-class equality compares every field, so a change in any
     * of size, safe rect coordinates, theme or either label needs its own bitmap.
     */
    private data class SceneRequest(
        val width: Int,
        val height: Int,
        val safe: RectF,
        val theme: FullscreenTheme.Theme,
        val saveLabel: String,
        val loadLabel: String
    )

    /**
     * True only once a scene bitmap has been adopted and recycle has not been called.
     */
    fun isReady() = !released && scene != null

    // Hue rotation around the luminance axis, followed by the theme's saturation.
    private fun updateFinish(theme: FullscreenTheme.Theme) {
        // Theme hue is in degrees; the matrix below needs its cosine and sine.
        val radians = Math.toRadians(theme.buttons.hue.toDouble())
        val cos = kotlin.math.cos(radians).toFloat()
        val sin = kotlin.math.sin(radians).toFloat()
        // The coefficients are built from the luminance weights 0.213/0.715/0.072. At hue 0, cos
        // is 1 and sin is 0, so the first row becomes 1, 0, 0 and the matrix reduces to identity.
        val hueMatrix = ColorMatrix(
            floatArrayOf(
                0.213f + 0.787f * cos - 0.213f * sin, 0.715f - 0.715f * cos - 0.715f * sin,
                0.072f - 0.072f * cos + 0.928f * sin, 0f, 0f,
                0.213f - 0.213f * cos + 0.143f * sin, 0.715f + 0.285f * cos + 0.140f * sin,
                0.072f - 0.072f * cos - 0.283f * sin, 0f, 0f,
                0.213f - 0.213f * cos - 0.787f * sin, 0.715f - 0.715f * cos + 0.715f * sin,
                0.072f + 0.928f * cos + 0.072f * sin, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
        val saturation = ColorMatrix().apply { setSaturation(theme.buttons.saturation) }
        // postConcat applies saturation after the hue rotation.
        hueMatrix.postConcat(saturation)
        buttonFilter = ColorMatrixColorFilter(hueMatrix)
        // Kept as the base for the pressure filters, which darken this finish rather than the raw
        // face.
        finishMatrix.set(hueMatrix)
        // Cached pressure filters were derived from the previous finish, so they are dropped and
        // rebuilt lazily.
        pressureFilters.clear()
    }

    /**
     * Press depth is quantized to 33 levels so at most 33 filters exist per theme. For example,
     * amount 0.5 gives (16 + 0.5) → 16.5 → 16, and brightness 1 − 16·0.24/32 = 0.88. Amount 1
     * gives 0.76; out-of-range amounts clamp to level 0 or 32.
     */
    private fun pressureFilter(amount: Float): ColorMatrixColorFilter {
        val quantized = (amount * 32f + 0.5f).toInt().coerceIn(0, 32)
        return pressureFilters.getOrPut(quantized) {
            val brightness = 1f - (quantized * 0.24f) / 32f
            val matrix = ColorMatrix(finishMatrix)
            val scale = ColorMatrix().apply {
                setScale(brightness, brightness, brightness, 1f)
            }
            matrix.postConcat(scale)
            ColorMatrixColorFilter(matrix)
        }
    }

    private fun DeltaSkinRect.rect() = RectF(left, top, right, bottom)

    /**
     * Only the four live shortcut keys can pulse; any other key, and any call after recycle, is
     * ignored. The start time uses uptime, matching pulseAmount.
     */
    fun pulseControl(key: String) {
        if (released || key !in setOf("menu", "quickSave", "quickLoad", "fastForward")) return
        controlPulses[key] = SystemClock.uptimeMillis()
    }

    // Pulses fade out quadratically over 160 ms.
    private fun pulseAmount(key: String, now: Long): Float {
        // Example: 80 ms after the pulse starts, progress is 0.5 and the returned amount is 0.25.
        // Removing expired entries lets draw stop asking for frames once controlPulses is empty.
        val started = controlPulses[key] ?: return 0f
        val progress = 1f - (now - started) / 160f
        if (progress <= 0f) {
            controlPulses.remove(key)
            return 0f
        }
        return progress * progress
    }

    /**
     * Returns the save count to restore, or −1 when there is no press so that callers skip the
     * restore. The face is shifted down by up to 1.3 layout units and squashed about its centre,
     * 13% vertically and 2.5% horizontally, at full amount.
     */
    private fun beginShortcutPress(
        canvas: Canvas,
        face: RectF,
        scale: Float,
        amount: Float
    ): Int {
        if (amount <= 0f) return -1
        val save = canvas.save()
        canvas.translate(0f, scale * 1.3f * amount)
        canvas.scale(
            1f - 0.025f * amount,
            1f - 0.13f * amount,
            face.centerX(),
            face.centerY()
        )
        return save
    }

    /**
     * Darkens the face with translucent black, up to alpha 45, and outlines it up to alpha 110,
     * both scaled by the pulse amount.
     */
    private fun shortcutPressure(
        canvas: Canvas,
        face: RectF,
        scale: Float,
        amount: Float
    ) {
        if (amount <= 0f) return
        feedbackPaint.style = Paint.Style.FILL
        feedbackPaint.color = Color.argb((45f * amount).toInt(), 0, 0, 0)
        canvas.drawRoundRect(
            face,
            11f * scale,
            11f * scale,
            feedbackPaint
        )
        feedbackPaint.style = Paint.Style.STROKE
        feedbackPaint.strokeWidth = 0.9f * scale
        feedbackPaint.color = Color.argb((110f * amount).toInt(), 214, 226, 231)
        canvas.drawRoundRect(
            face,
            11f * scale,
            11f * scale,
            feedbackPaint
        )
        // Leaves feedbackPaint in fill style for its next user.
        feedbackPaint.style = Paint.Style.FILL
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The third argument enables access order: each get or put moves an entry to the end, so
     * iteration in trimScenes starts from the least recently used scene.
     */
    private val scenes = LinkedHashMap<SceneRequest, PreparedScene>(4, 0.75f, true)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val controlFaces = OriginalControlFaceRenderer()
    /**
     * Per-control press travel from 0 (up) to 1 (fully down), eased in draw.
     */
    private val travel = mutableMapOf<String, Float>()
    /**
     * Control key mapped to the uptime at which its pulse started.
     */
    private val controlPulses = mutableMapOf<String, Long>()
    private val chassis = FullscreenChassisRenderer()
    /**
     * Request whose bitmap is currently in scene, used to skip redundant display calls and to
     * protect that entry from trimming.
     */
    private var displayedScene: SceneRequest? = null
    /**
     * Last request whose preparation threw; it is not retried until another scene is displayed.
     */
    private var failedScene: SceneRequest? = null
    /**
     * Latest request seen by draw; a finished background job displays its result only if it still
     * matches.
     */
    private var requestedScene: SceneRequest? = null
    /**
     * At most one background preparation runs per renderer; further requests wait in
     * requestedScene.
     */
    private var preparing = false
    var preparationFailed = false
        private set
    /**
     * Zero means there is no previous frame, so the next frame uses a 16 ms step.
     */
    private var previousFrame = 0L
    @Volatile
    private var released = false
    private var scene: Bitmap? = null
    private var layout: FullscreenSkin.Layout? = null
    private var sceneSafe: RectF? = null
    private var sceneSaveLabel: String? = null
    private var sceneLoadLabel: String? = null
    private var currentTheme: FullscreenTheme.Theme? = null
    private var buttonFilter: ColorMatrixColorFilter? = null
    /**
     * Hue and saturation matrix of the current theme, copied into each pressure filter.
     */
    private val finishMatrix = ColorMatrix()
    /**
     * Quantized press level mapped to its darkened filter.
     */
    private val pressureFilters = mutableMapOf<Int, ColorMatrixColorFilter>()
    /**
     * Scratch path rebuilt by controlPath; whoever calls controlPath must use the path before the
     * next call overwrites it.
     */
    private val facePath = Path()
    private val feedbackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val speedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val speedGlyphBounds = Rect()
    private val speedIcon = Path()
    /**
     * The icon font is loaded on first use, which for a background instance happens on the
     * preparation thread.
     */
    private val shortcutIconFont by lazy { context.resources.getFont(R.font.material_icons) }

    private fun prepareScene(
        width: Int,
        height: Int,
        safe: RectF,
        theme: FullscreenTheme.Theme,
        saveLabel: String,
        loadLabel: String
    ) {
        // Nothing that affects the bitmap has changed. A fresh background instance has no scene,
        // so this never short-circuits there.
        if (
            scene?.width == width &&
            scene?.height == height &&
            sceneSafe == safe &&
            currentTheme == theme &&
            sceneSaveLabel == saveLabel &&
            sceneLoadLabel == loadLabel
        ) return
        currentTheme = theme
        updateFinish(theme)
        // Frees the previous bitmap before allocating the new one.
        scene?.recycle()
        // Shortcut widths are measured first because the final layout places controls around them.
        val (saveWidth, loadWidth) = measuredShortcutWidths(
            width = safe.width(),
            height = safe.height(),
            saveLabel = saveLabel,
            loadLabel = loadLabel
        )
        layout = FullscreenSkin.layout(safe.width(), safe.height(), saveWidth, loadWidth)
        val preparedLayout = layout!!
        sceneSafe = RectF(safe)
        sceneSaveLabel = saveLabel
        sceneLoadLabel = loadLabel
        scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            // Layout coordinates are relative to the safe rect, so the canvas origin moves to its
            // top-left corner.
            canvas.translate(safe.left, safe.top)
            // Keeps the game screen area transparent in the bitmap.
            canvas.clipOutRect(preparedLayout.screen.rect())
            // The panel spans the full bitmap width and runs to the bottom edge. Example: with
            // safe.left 40 and width 1000, x goes from −40 to 960 in safe-relative coordinates,
            // which is 0 to 1000 in bitmap pixels.
            val controlPanel = preparedLayout.controlPanel?.let { panel ->
                RectF(
                    -safe.left,
                    panel.top,
                    width - safe.left,
                    height - safe.top
                )
            }
            // Chassis bounds cover the whole bitmap, including the area outside the safe rect.
            chassis.draw(
                canvas,
                RectF(
                    -safe.left,
                    -safe.top,
                    width - safe.left,
                    height - safe.top
                ),
                preparedLayout.screen.rect(),
                preparedLayout.scale,
                theme.body,
                controlPanel
            )
            // These three shortcuts change with speed, pulses and availability, so draw paints
            // them live each frame instead of baking them in.
            preparedLayout.controls
                .filterNot {
                    it.key == "quickLoad" ||
                        it.key == "quickSave" ||
                        it.key == "fastForward"
                }
                .forEach { control ->
                val target = control.target.rect()
                // Fills the member facePath; the local copy below shadows it, so transforming the
                // shadow leaves the member intact for the clip.
                controlPath(control, target, preparedLayout.scale)
                val facePath = Path(facePath)
                // The drop shadow is the face outline grown 7% about its centre and moved down 1.5
                // layout units.
                val shadowMatrix = Matrix().apply {
                    setScale(1.07f, 1.07f, target.centerX(), target.centerY())
                    postTranslate(0f, preparedLayout.scale * 1.5f)
                }
                facePath.transform(shadowMatrix)
                paint.color = Color.rgb(26, 29, 34)
                paint.style = Paint.Style.FILL
                canvas.drawPath(facePath, paint)
                paint.color = Color.argb(95, 195, 205, 204)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = preparedLayout.scale * 0.8f
                canvas.drawPath(facePath, paint)
                paint.style = Paint.Style.FILL
                // Restores full opacity after the translucent stroke colour.
                paint.alpha = 255
                val save = canvas.save()
                // Clips to the untransformed outline so the face art cannot spill past its shape.
                canvas.clipPath(this@FullscreenSkinRenderer.facePath)
                paint.colorFilter = buttonFilter
                controlFaces.draw(
                    canvas,
                    control.key,
                    target,
                    preparedLayout.scale,
                    paint.colorFilter
                )
                paint.colorFilter = null
                canvas.restoreToCount(save)
                // Start and select get text labels: centred below the button in portrait,
                // otherwise to its right and vertically centred, since ascent is negative and
                // (ascent + descent)/2 is the offset to the text's middle.
                if (control.key == "start" || control.key == "select") {
                    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = theme.body.ink
                        textSize = preparedLayout.scale * 9f
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    }
                    if (control.portrait) {
                        labelPaint.textAlign = Paint.Align.CENTER
                        canvas.drawText(
                            control.key.uppercase(Locale.ROOT),
                            target.centerX(),
                            target.bottom + preparedLayout.scale * 14f,
                            labelPaint
                        )
                    } else {
                        canvas.drawText(
                            control.key.uppercase(Locale.ROOT),
                            target.right + preparedLayout.scale * 9f,
                            target.centerY() -
                                (labelPaint.ascent() + labelPaint.descent()) / 2f,
                            labelPaint
                        )
                    }
                }
            }
        }
        // Travel values belong to the old layout's controls.
        travel.clear()
    }

    /**
     * Adopts a cached or freshly prepared scene. The previous bitmap is not recycled here because
     * it may still sit in the scenes cache.
     */
    private fun display(prepared: PreparedScene) {
        if (displayedScene == prepared.request) return
        val request = prepared.request
        scene = prepared.bitmap
        layout = prepared.layout
        sceneSafe = request.safe
        currentTheme = request.theme
        sceneSaveLabel = request.saveLabel
        sceneLoadLabel = request.loadLabel
        displayedScene = request
        // The background instance's filters are not carried over, so the finish matrix is rebuilt
        // for this theme here.
        updateFinish(request.theme)
        travel.clear()
        // Avoids a huge first frame step after switching scenes.
        previousFrame = 0L
        preparationFailed = false
        failedScene = null
    }

    /**
     * Evicts least recently used scenes until at most 3 remain and their total size is within 32
     * MiB, never evicting the displayed one. Example: four 10 MiB scenes total 40 MiB; removing
     * the oldest non-displayed one leaves 3 scenes and 30 MiB, so the loop stops.
     */
    private fun trimScenes() {
        var bytes = scenes.values.sumOf { it.bitmap.allocationByteCount.toLong() }
        val iterator = scenes.entries.iterator()
        while (iterator.hasNext() && (scenes.size > 3 || bytes > MAX_SCENE_BYTES)) {
            val entry = iterator.next()
            if (entry.key == displayedScene) continue
            bytes -= entry.value.bitmap.allocationByteCount.toLong()
            iterator.remove()
        }
    }

    // Scenes are rendered off the main thread by a separate renderer instance.
    private fun requestScene(request: SceneRequest) {
        // Recorded first so that an in-flight job can see whether its result is still wanted.
        requestedScene = request
        // A cache hit switches to that scene immediately, without preparation.
        scenes[request]?.let { display(it) }
        // No new job is started when the scene is already shown, a job is running, this exact
        // request already failed, or the renderer is released.
        if (displayedScene == request || preparing || failedScene == request || released) return
        preparing = true
        // The single-thread executor is shared by all renderers, so preparations run one at a
        // time.
        preparationExecutor.execute {
            val started = SystemClock.elapsedRealtime()
            val result = runCatching {
                FullscreenSkinRenderer(context).run {
                    prepareScene(
                        request.width,
                        request.height,
                        request.safe,
                        request.theme,
                        request.saveLabel,
                        request.loadLabel
                    )
                    // requireNotNull turns a missing bitmap or layout into a failure that
                    // runCatching captures.
                    PreparedScene(request, requireNotNull(scene), requireNotNull(layout))
                }
            }
            // The result is applied on the main looper, where the other fields are touched.
            mainHandler.post {
                preparing = false
                // A renderer recycled mid-job frees the new bitmap instead of caching it.
                if (released) {
                    result.getOrNull()?.bitmap?.recycle()
                    return@post
                }
                result.onSuccess { prepared ->
                    scenes[request] = prepared
                    // Results for a stale request are cached but not shown.
                    if (requestedScene == request) display(prepared)
                    trimScenes()
                }.onFailure { error ->
                    failedScene = request
                    // Reports failure only when there is nothing to show and the failed request is
                    // still the one wanted.
                    preparationFailed = scene == null && requestedScene == request
                    Log.e("PocketInsertion", "skin preparation failed", error)
                }
                // If the wanted scene changed while this job ran, for example after a rotation,
                // preparation of it starts now that preparing is false.
                requestedScene?.takeIf { it != displayedScene }?.let(::requestScene)
            }
        }
    }

    /**
     * Returns true while another frame is needed: a press is still easing, a pulse is fading, or a
     * scene is being prepared.
     */
    fun draw(
        canvas: Canvas,
        width: Int,
        height: Int,
        safe: RectF,
        pressed: Set<Int>,
        theme: FullscreenTheme.Theme,
        speed: Int,
        canQuickRead: Boolean = true,
        quickSaveLabel: String = QUICK_SAVE_LABEL,
        quickLoadLabel: String = QUICK_LOAD_LABEL
    ): Boolean {
        // Degenerate sizes or a recycled renderer draw nothing and ask for no more frames.
        if (released || width <= 0 || height <= 0 || safe.width() <= 0f || safe.height() <= 0f) return false
        // The safe rect is copied so that later changes by the caller cannot alter a cache key.
        requestScene(SceneRequest(width, height, RectF(safe), theme, quickSaveLabel, quickLoadLabel))
        // Nothing can be drawn yet; keep polling only while a job is running.
        if (scene == null) return preparing
        paint.colorFilter = null
        paint.alpha = 255
        canvas.drawBitmap(requireNotNull(scene), 0f, 0f, paint)
        val activeLayout = requireNotNull(layout)
        val now = SystemClock.uptimeMillis()
        // Frame step is clamped to 1–32 ms, so a long pause does not jump an animation to its end
        // in one frame.
        val dt = if (previousFrame == 0L) 16f else (now - previousFrame).toFloat().coerceIn(1f, 32f)
        previousFrame = now
        var animating = false
        val save = canvas.save()
        // sceneSafe belongs to the displayed scene, which may lag behind the requested one while a
        // new scene is being prepared.
        canvas.translate(requireNotNull(sceneSafe).left, requireNotNull(sceneSafe).top)
        // Throws if the layout has no fastForward control.
        val speedControl = activeLayout.controls.first { it.key == "fastForward" }
        val speedTarget = speedControl.target.rect()
        // Same 58 × 22 unit pill that drawSpeedControl paints, so the press effect lines up with
        // it.
        val speedFace = RectF(
            speedTarget.centerX() - 29f * activeLayout.scale,
            speedTarget.centerY() - 11f * activeLayout.scale,
            speedTarget.centerX() + 29f * activeLayout.scale,
            speedTarget.centerY() + 11f * activeLayout.scale
        )
        val speedTiming = pulseAmount("fastForward", now)
        val speedPress = beginShortcutPress(
            canvas,
            speedFace,
            activeLayout.scale,
            speedTiming
        )
        drawSpeedControl(canvas, speedTarget, activeLayout.scale, speed)
        shortcutPressure(canvas, speedFace, activeLayout.scale, speedTiming)
        if (speedPress >= 0) canvas.restoreToCount(speedPress)
        activeLayout.controls
            .filter { it.key == "quickSave" || it.key == "quickLoad" }
            .forEach { control ->
                val label = if (control.key == "quickSave") requireNotNull(sceneSaveLabel) else requireNotNull(sceneLoadLabel)
                val icon = if (control.key == "quickSave") QUICK_SAVE_ICON else QUICK_LOAD_ICON
                val face = FullscreenSkin.quickActionFace(
                    control.target,
                    activeLayout.scale,
                    control.visualFaceWidth ?: 64f
                )
                val faceRect = face.rect()
                val timing = pulseAmount(control.key, now)
                val press = beginShortcutPress(
                    canvas,
                    faceRect,
                    activeLayout.scale,
                    timing
                )
                drawQuickShortcut(
                    canvas,
                    faceRect,
                    activeLayout.scale,
                    label,
                    icon,
                    control.key == "quickSave" || canQuickRead
                )
                shortcutPressure(canvas, faceRect, activeLayout.scale, timing)
                if (press >= 0) canvas.restoreToCount(press)
            }
        activeLayout.controls.forEach { control ->
            val on = if (control.key == "dpad") pressed.any { it in 4..7 } else {
                pressed.contains(inputId(control.key)) ||
                    (control.key == "menu" && pulseAmount("menu", now) > 0f)
            }
            val target = if (on) 1f else 0f
            val current = travel[control.key] ?: 0f
            // Presses ease with a 28 ms time constant and releases with 55 ms. Example at dt 16
            // going down from 0: 16/28 gives 0.571, raised to 0.65 by the minimum first step, then
            // 0.65 + 0.35·0.571 ≈ 0.85. Releasing from 1 at dt 16 gives about 0.709.
            val speed = if (on) 28f else 55f
            val next = (current + (target - current) * (dt / speed).coerceAtMost(1f))
                .let { if (on && current == 0f) maxOf(it, 0.65f) else it }
            if (kotlin.math.abs(next - target) >= 0.015f) animating = true
            // Values within 0.015 of the target snap to it, so the animation settles and stops
            // requesting frames.
            travel[control.key] = if (kotlin.math.abs(next - target) < 0.015f) target else next
            if (travel[control.key]!! <= 0f) return@forEach
            // The live shortcuts show presses through their pulse squash instead of the
            // sunken-face effect.
            if (control.key !in setOf("quickSave", "quickLoad", "fastForward")) {
                drawPressed(canvas, control, travel[control.key]!!, activeLayout.scale, pressed)
            }
        }
        canvas.restoreToCount(save)
        return animating || preparing || controlPulses.isNotEmpty()
    }

    /**
     * Widths are returned in layout units: the measured pixels are divided by scale, passed
     * through the face-width formula, rounded up, and padded by 1 unit.
     */
    private fun measureShortcutWidth(
        label: String,
        icon: String,
        scale: Float
    ): Float {
        val measure = Paint(Paint.ANTI_ALIAS_FLAG)
        measure.typeface = shortcutIconFont
        measure.textSize = 13f * scale
        val iconWidth = measure.measureText(icon) / scale
        measure.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        measure.textSize = 12f * scale
        val labelWidth = measure.measureText(label) / scale
        return ceil(FullscreenSkin.quickActionFaceWidth(iconWidth, labelWidth).toDouble())
            .toFloat() + 1f
    }

    private fun measuredShortcutWidths(
        width: Float,
        height: Float,
        saveLabel: String,
        loadLabel: String
    ): Pair<Float, Float> {
        // Scale is taken from a layout computed without shortcut widths, because the widths are
        // needed before the final layout can be built.
        val scale = FullscreenSkin.layout(width, height).scale
        return measureShortcutWidth(saveLabel, QUICK_SAVE_ICON, scale) to
            measureShortcutWidth(loadLabel, QUICK_LOAD_ICON, scale)
    }

    /**
     * Measures shortcuts the same way prepareScene does, so the returned geometry matches the
     * drawn scene for the same labels.
     */
    fun layout(
        width: Float,
        height: Float,
        quickSaveLabel: String = QUICK_SAVE_LABEL,
        quickLoadLabel: String = QUICK_LOAD_LABEL
    ): FullscreenSkin.Layout {
        val (saveWidth, loadWidth) = measuredShortcutWidths(
            width,
            height,
            quickSaveLabel,
            quickLoadLabel
        )
        return FullscreenSkin.layout(width, height, saveWidth, loadWidth)
    }

    /**
     * Builds the skin representation from the same measured widths as layout and the drawn scene.
     */
    fun representation(
        width: Float,
        height: Float,
        quickSaveLabel: String = QUICK_SAVE_LABEL,
        quickLoadLabel: String = QUICK_LOAD_LABEL
    ): DeltaSkinRepresentation {
        val (saveWidth, loadWidth) = measuredShortcutWidths(
            width,
            height,
            quickSaveLabel,
            quickLoadLabel
        )
        return FullscreenSkin.representation(width, height, saveWidth, loadWidth)
    }

    private fun drawQuickShortcut(
        canvas: Canvas,
        target: RectF,
        scale: Float,
        label: String,
        icon: String,
        available: Boolean
    ) {
        val mainColor = if (available) Color.rgb(224, 231, 232) else Color.rgb(103, 112, 116)
        speedPaint.style = Paint.Style.FILL
        speedPaint.color = Color.rgb(37, 44, 49)
        canvas.drawRoundRect(
            target,
            11f * scale,
            11f * scale,
            speedPaint
        )
        speedPaint.style = Paint.Style.STROKE
        speedPaint.strokeWidth = 0.55f * scale
        speedPaint.color = Color.argb(if (available) 50 else 22, 195, 207, 213)
        canvas.drawRoundRect(
            target,
            11f * scale,
            11f * scale,
            speedPaint
        )
        speedPaint.style = Paint.Style.FILL
        speedPaint.color = mainColor
        speedPaint.typeface = shortcutIconFont
        speedPaint.textSize = 13f * scale
        val iconWidth = speedPaint.measureText(icon)
        speedPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        speedPaint.textSize = 12f * scale
        val labelWidth = speedPaint.measureText(label)
        val gap = 6f * scale
        val contentWidth = iconWidth + gap + labelWidth
        // Content shrinks to fit the face minus 9 units of padding per side, but never grows.
        // Example: a face 60 units wide holding 50 units of content scales by (60 − 18)/50 = 0.84.
        val shortcutScale = min(
            1f,
            ((target.width() - 18f * scale).coerceAtLeast(0f)) / contentWidth
        )
        val save = canvas.save()
        // Scaling about the face centre keeps the content centred even though startX is computed
        // at full size.
        canvas.scale(shortcutScale, shortcutScale, target.centerX(), target.centerY())
        val startX = target.centerX() - contentWidth / 2f
        speedPaint.textAlign = Paint.Align.LEFT
        speedPaint.typeface = shortcutIconFont
        speedPaint.textSize = 13f * scale
        canvas.drawText(
            icon,
            startX,
            target.centerY() - (speedPaint.ascent() + speedPaint.descent()) / 2f,
            speedPaint
        )
        speedPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        speedPaint.textSize = 12f * scale
        canvas.drawText(
            label,
            startX + iconWidth + gap,
            target.centerY() - (speedPaint.ascent() + speedPaint.descent()) / 2f,
            speedPaint
        )
        canvas.restoreToCount(save)
    }

    /**
     * Highlighted when speed is above 1. The pill is 58 × 22 units with radius 11.
     */
    private fun drawSpeedControl(canvas: Canvas, target: RectF, scale: Float, speed: Int) {
        val centerX = target.centerX()
        val centerY = target.centerY()
        val radius = 11f * scale
        val bounds = RectF(
            centerX - 29f * scale,
            centerY - radius,
            centerX + 29f * scale,
            centerY + radius
        )
        speedPaint.style = Paint.Style.FILL
        speedPaint.color = if (speed > 1) Color.rgb(48, 57, 62) else Color.rgb(37, 44, 49)
        canvas.drawRoundRect(bounds, radius, radius, speedPaint)
        speedPaint.style = Paint.Style.STROKE
        speedPaint.strokeWidth = 0.55f * scale
        speedPaint.color = Color.argb(if (speed > 1) 65 else 36, 195, 207, 213)
        canvas.drawRoundRect(bounds, radius, radius, speedPaint)
        speedPaint.color = if (speed > 1) Color.rgb(224, 231, 232) else Color.rgb(174, 186, 192)
        speedPaint.strokeWidth = 1.15f * scale
        speedPaint.strokeCap = Paint.Cap.ROUND
        speedPaint.strokeJoin = Paint.Join.ROUND
        speedIcon.reset()
        // Two stroked chevrons, each 3 units wide and 6 tall, starting 16 and 11 units left of
        // centre.
        listOf(centerX - 16f * scale, centerX - radius).forEach { leftEdge ->
            speedIcon.moveTo(leftEdge, centerY - 3f * scale)
            speedIcon.lineTo(leftEdge + 3f * scale, centerY)
            speedIcon.lineTo(leftEdge, centerY + 3f * scale)
        }
        canvas.drawPath(speedIcon, speedPaint)
        speedPaint.style = Paint.Style.FILL
        speedPaint.textSize = 10f * scale
        speedPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        speedPaint.textAlign = Paint.Align.LEFT
        val label = "${speed}×"
        speedPaint.getTextBounds(label, 0, label.length, speedGlyphBounds)
        // The glyph bounds' left edge is placed 1 unit right of centre, and the text is centred
        // vertically on its inked bounds rather than on font metrics.
        canvas.drawText(
            label,
            centerX + 1f * scale - speedGlyphBounds.left,
            centerY - speedGlyphBounds.exactCenterY(),
            speedPaint
        )
    }

    /**
     * Builds the clip and shadow outline into facePath. The dpad is the union of two rounded bars,
     * each one third of the width thick; a, b, start and select are ovals; every other key is a
     * pill with radius equal to half its height.
     */
    private fun controlPath(control: FullscreenSkin.Control, r: RectF, scale: Float) {
        facePath.reset()
        when (control.key) {
            "dpad" -> {
                val arm = r.width() / 3f
                facePath.addRoundRect(
                    RectF(r.centerX() - arm / 2f, r.top, r.centerX() + arm / 2f, r.bottom),
                    4f * scale,
                    4f * scale,
                    Path.Direction.CW
                )
                val horizontal = Path().apply {
                    addRoundRect(
                        RectF(r.left, r.centerY() - arm / 2f, r.right, r.centerY() + arm / 2f),
                        4f * scale,
                        4f * scale,
                        Path.Direction.CW
                    )
                }
                facePath.op(horizontal, Path.Op.UNION)
            }
            "a", "b", "start", "select" -> facePath.addOval(r, Path.Direction.CW)
            else -> facePath.addRoundRect(r, r.height() / 2f, r.height() / 2f, Path.Direction.CW)
        }
    }

    /**
     * The sunken look comes from a dark fill under the clip, then the face redrawn smaller,
     * shifted and darkened. Non-dpad faces move down (1.2 + 1.8)·scale·amount, which is 3 units at
     * full press. A dpad with only up held moves down (−1.2 + 1.8) = 0.6 units and sideways only
     * for left or right.
     */
    private fun drawPressed(
        canvas: Canvas,
        control: FullscreenSkin.Control,
        amount: Float,
        scale: Float,
        active: Set<Int>
    ) {
        val face = control.target.rect()
        controlPath(control, face, scale)
        val save = canvas.save()
        canvas.clipPath(facePath)
        paint.colorFilter = null
        paint.color = Color.rgb(10, 7, 17)
        canvas.drawRect(face, paint)
        val content = RectF(face)
        content.inset(1.1f * scale * amount, 1.1f * scale * amount)
        val d = control.key == "dpad"
        val x = if (d) ((if (active.contains(7)) 1f else 0f) - (if (active.contains(6)) 1f else 0f)) * 2.2f * scale * amount else 0f
        val y = ((if (d) (if (active.contains(5)) 1f else 0f) - (if (active.contains(4)) 1f else 0f) else 1f) * 1.2f + 1.8f) * scale * amount
        content.offset(x, y)
        paint.colorFilter = pressureFilter(amount)
        controlFaces.draw(canvas, control.key, content, scale, paint.colorFilter, amount)
        paint.colorFilter = null
        if (d) {
            val arm = face.width() / 3f
            feedbackPaint.style = Paint.Style.FILL
            feedbackPaint.color = Color.WHITE
            // Each held direction adds a white radial glow centred 0.45 arm lengths in from its
            // edge, with radius 1.05 arms and alpha up to 55.
            for (direction in 4..7) {
                if (!active.contains(direction)) continue
                val cx = when (direction) { 6 -> face.left + arm * .45f; 7 -> face.right - arm * .45f; else -> face.centerX() }
                val cy = when (direction) { 4 -> face.top + arm * .45f; 5 -> face.bottom - arm * .45f; else -> face.centerY() }
                feedbackPaint.shader = RadialGradient(
                    cx,
                    cy,
                    arm * 1.05f,
                    intArrayOf(Color.argb((55f * amount).toInt(), 218, 232, 244), 0),
                    null,
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(face, feedbackPaint)
            }
            // Cleared so later fills with feedbackPaint are solid colours again.
            feedbackPaint.shader = null
        }
        canvas.restoreToCount(save)
    }

    fun recycle() {
        // Set before the fields are cleared, so a job finishing later recycles its bitmap and draw
        // returns false from then on.
        released = true
        recycleResources()
    }

    /**
     * Drops every cached scene and animation state; afterwards isReady is false.
     */
    private fun recycleResources() {
        scenes.clear()
        scene = null
        requestedScene = null
        displayedScene = null
        failedScene = null
        travel.clear()
        controlPulses.clear()
        pressureFilters.clear()
        sceneSafe = null
        sceneSaveLabel = null
        sceneLoadLabel = null
        layout = null
    }

    /**
     * Maps control keys to pressed-set ids: 4–7 are up, down, left and right, matching the dpad
     * checks. Other keys yield −1, so they light up only through the menu pulse or the dpad rule.
     */
    internal fun inputId(key: String) = when (key) { "right" -> 7; "left" -> 6; "up" -> 4; "down" -> 5; "a" -> 8; "b" -> 0; "select" -> 2; "start" -> 3; "l" -> 10; "r" -> 11; else -> -1 }

    /**
     * Result of one background preparation, cached under its request.
     */
    private data class PreparedScene(
        val request: SceneRequest,
        val bitmap: Bitmap,
        val layout: FullscreenSkin.Layout
    )

    private companion object {
        /**
         * One low-priority thread serves every renderer in the process; the priority is set inside
         * the thread before it runs its task.
         */
        val preparationExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(
                {
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE
                    )
                    runnable.run()
                },
                "skin-scene-prepare"
            )
        }
        /**
         * Upper bound, in bytes, on the cached scene bitmaps that trimScenes enforces.
         */
        const val MAX_SCENE_BYTES = 32L * 1024L * 1024L
        /**
         * Code points drawn with shortcutIconFont.
         */
        const val QUICK_SAVE_ICON = "\uE161"
        const val QUICK_LOAD_ICON = "\uE2C4"
        /**
         * Default shortcut labels used when callers pass none.
         */
        const val QUICK_SAVE_LABEL = "保存"
        const val QUICK_LOAD_LABEL = "读取"
    }
}
