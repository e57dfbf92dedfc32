/*
 * Wraps one offscreen cartridge render surface that fills the layer, passing library and
 * presentation frames to it and adding tilt offsets to library poses. running,
 * isPresentationVisible and released together decide whether the surface renders and whether tilt
 * runs. release destroys the render host once, after which nearly every method does nothing, and
 * leaving the window calls release unless detachForInsertionHandoff is removing the layer. The
 * readiness helpers copy the surface into a tiny bitmap with PixelCopy and check its centre alpha
 * before firing callbacks, and the alignment measurement finds the bounding box of opaque pixels
 * in a downscaled copy.
 */
package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.min

/**
 * A frame layout that does not take touches, so it can be stacked over other views. The initial
 * selected index may be any Int because it is wrapped with mod.
 */
internal class SingleEngineCartridgeLayer(
    context: Context,
    initialGames: List<CartridgeRenderSpec>,
    initialSelectedIndex: Int,
    language: UiLanguage = UiLanguage.CHINESE,
    private val mimiGesture: MimiGesture = MimiGesture(),
    initialAssets: CartridgeInitialAssets? = null
) : FrameLayout(context) {
    private val renderSurface: OffscreenCartridgeSurface
    private var running = false
    private var released = false
    var isPresentationVisible = true
        private set
    /**
     * Cleared while an overlay is shown or a presentation frame is active, so that later start or
     * visibility calls leave tilt off.
     */
    private var libraryTiltWanted = true
    /**
     * True only inside detachForInsertionHandoff, which lets onDetachedFromWindow skip release
     * during that removal.
     */
    private var transferring = false
    private var tiltFrameLogged = false
    /**
     * Replays the most recent library frame with its original arguments, so tilt changes reported
     * by the controller are drawn without a new submitFrame call. It is null whenever library tilt
     * does not apply.
     */
    private var resubmitLibraryPose: (() -> Unit)? = null
    private val tilt = CartridgeTiltController(this) { resubmitLibraryPose?.invoke() }

    init {
        // The list must not be empty, because the selected index is taken modulo its size.
        require(initialGames.isNotEmpty()) { "The cartridge layer requires at least one game" }

        // Turning off clipping lets the surface draw past this layer's bounds.
        setClipChildren(false)
        setClipToPadding(false)
        isClickable = false
        isFocusable = false

        val settings = AppSettingsStore(context).load()
        // The selected index wraps into range, negative values included.
        val hostState = OffscreenCartridgeHostState(
            initialGames,
            initialGames[initialSelectedIndex.mod(initialGames.size)].gameId,
        )
        // The surface uses the full vertical crop and a transparent background, so only the
        // cartridges cover the views underneath.
        renderSurface = OffscreenCartridgeSurface(
            context = context,
            cartridgeQuality = settings.cartridgeRenderQuality,
            compositeVerticalCropFraction = CompositeSurfaceMode.FULL.verticalFraction,
            transparentCompositeBackground = true,
            beginFrameRetryDelayMs = PRODUCTION_BEGIN_FRAME_RETRY_DELAY_MS,
            coverLanguage = language,
            mimiGesture = mimiGesture,
            state = hostState,
            assets = initialAssets,
        ).apply {
            isClickable = false
            isFocusable = false
        }
        addView(renderSurface, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun submitFrame(
        games: List<CartridgeRenderSpec>,
        selectedIndex: Int,
        progress: Float,
        motion: Float,
        idleFloat: Float,
        overlayVisible: Boolean,
        horizontalOffset: Float = 0f,
    ) {
        // Frames are dropped once released or when there are no games to draw.
        if (released || games.isEmpty()) return
        libraryTiltWanted = !overlayVisible
        resubmitLibraryPose = if (overlayVisible) null else {
            { submitFrame(games, selectedIndex, progress, motion, idleFloat, overlayVisible, horizontalOffset) }
        }
        // Tilt needs all four conditions, and areAnimatorsEnabled is false when the system
        // animation scale is zero. Example: with an overlay showing, tilt stops and both offsets
        // below become 0.
        val tiltActive = running && isPresentationVisible && !overlayVisible && ValueAnimator.areAnimatorsEnabled()
        tilt.setActive(tiltActive)
        // The offsets are reset to zero when tilt is inactive so the library pose is not left
        // tilted.
        renderSurface.libraryYawOffset = if (tiltActive) tilt.yaw else 0f
        renderSurface.libraryPitchOffset = if (tiltActive) tilt.pitch else 0f
        renderSurface.submitLibraryFrame(
            games,
            selectedIndex,
            progress,
            motion,
            idleFloat,
            overlayVisible,
            horizontalOffset,
        )
    }

    fun submitPresentationFrame(frame: CartridgePresentationFrame) {
        // A presentation frame turns off library tilt until the next submitFrame without an
        // overlay.
        libraryTiltWanted = false
        resubmitLibraryPose = null
        tilt.setActive(false)
        if (!released) renderSurface.submitPresentationFrame(frame)
    }

    fun runAfterNextPresentedFrame(
        requireInsertionDock: Boolean = false,
        shouldContinue: () -> Boolean = { true },
        callback: () -> Unit,
    ) {
        // The checks run before waiting and again when the frame arrives, because release or
        // cancellation can happen in between.
        if (released || !shouldContinue()) return
        renderSurface.runAfterNextPresentedFrame {
            if (released || !shouldContinue()) return@runAfterNextPresentedFrame
            // PixelCopy scales the source (the dock strip or the whole surface) into this 16x16
            // bitmap.
            val readback = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
            // A retry waits 50 ms and then starts the whole sequence again, including the wait for
            // another presented frame.
            val retry = {
                if (!released && shouldContinue()) {
                    postDelayed({ runAfterNextPresentedFrame(requireInsertionDock, shouldContinue, callback) }, 50L)
                }
            }
            try {
                val source = if (requireInsertionDock) {
                    // Maps the dock's design-space Y (1280x720 layout) to surface pixels.
                    val scale = min(renderSurface.width / 1280f, renderSurface.height / 720f)
                    val screenX = renderSurface.width / 2f
                    val screenY = renderSurface.height / 2f + (renderSurface.insertionDockY - 360f) * scale
                    val halfX = 80f * scale
                    val halfY = 5f * scale
                    // Worked example: on a 2560x1440 surface the scale is 2, and with
                    // insertionDockY 500 the center is (1280, 1000). The rect is then x 1120..1440
                    // and y 990..1020, reaching 5 design units above the dock line and 10 below
                    // it.
                    Rect((screenX - halfX).toInt(), (screenY - halfY).toInt(), (screenX + halfX).toInt(), (screenY + 10f * scale).toInt())
                } else null
                PixelCopy.request(
                    renderSurface,
                    source,
                    readback,
                    { result ->
                        if (!released && shouldContinue()) {
                            var rendered = false
                            if (result == PixelCopy.SUCCESS) {
                                // Only the central 8x8 block (indices 4..11) is tested, and one
                                // pixel with alpha above 32 of 255 counts as drawn.
                                loop@ for (y in 4..11) {
                                    for (x in 4..11) {
                                        if (Color.alpha(readback.getPixel(x, y)) > 32) {
                                            rendered = true
                                            break@loop
                                        }
                                    }
                                }
                            }
                            if (rendered) callback() else retry()
                        }
                        // The bitmap is recycled whether the callback ran, a retry was scheduled
                        // or the caller had cancelled.
                        readback.recycle()
                    },
                    Handler(Looper.getMainLooper()),
                )
            } catch (_: Exception) {
                readback.recycle()
                retry()
            }
        }
    }

    /**
     * Sequencing is left to LibraryPresentedBufferReadiness. This method gives it hooks: a
     * continue check that also needs the layer unreleased and visible, a wait for the next
     * presented frame, a whole-surface centre-alpha readback reporting true or false, and a 100 ms
     * retry delay.
     */
    fun runAfterNextVisibleLibraryFrame(shouldContinue: () -> Boolean, callback: () -> Unit) {
        LibraryPresentedBufferReadiness(
            shouldContinue = { !released && isPresentationVisible && shouldContinue() },
            afterSubmission = { afterQueueRetirement -> renderSurface.runAfterNextPresentedFrame(afterQueueRetirement) },
            readback = { complete ->
                val readback = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
                try {
                    // No source rect is given, so the whole surface is scaled down, and the same
                    // 8x8 alpha test as above decides the result.
                    PixelCopy.request(
                        renderSurface,
                        readback,
                        { result ->
                            try {
                                var rendered = false
                                if (result == PixelCopy.SUCCESS) {
                                    loop@ for (y in 4..11) {
                                        for (x in 4..11) {
                                            if (Color.alpha(readback.getPixel(x, y)) > 32) {
                                                rendered = true
                                                break@loop
                                            }
                                        }
                                    }
                                }
                                complete(rendered)
                            } finally {
                                readback.recycle()
                            }
                        },
                        Handler(Looper.getMainLooper()),
                    )
                } catch (_: Exception) {
                    readback.recycle()
                    complete(false)
                }
            },
            scheduleRetry = { retry -> postDelayed({ retry() }, 100L) },
            onReady = callback,
        ).start()
    }

    /** Measures the opaque (alpha >= 192) cartridge silhouette in a downscaled readback of the render surface. */
    fun measureInsertionAlignment(
        excludeBelowDesignY: Float? = null,
        complete: (CartridgeInsertionAlignment?) -> Unit,
    ) {
        // An unsized layer or surface cannot be copied, so the caller gets null right away.
        if (released || width <= 0 || height <= 0) {
            complete(null)
            return
        }
        val sourceWidth = renderSurface.width
        val sourceHeight = renderSurface.height
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            complete(null)
            return
        }
        // The longer side is scaled to 320 pixels: a 1920x1080 surface gives a scale of 1/6 and a
        // 320x180 snapshot.
        val scale = 320f / maxOf(sourceWidth, sourceHeight).toFloat()
        val snapshot = Bitmap.createBitmap(
            (sourceWidth * scale).toInt().coerceAtLeast(1),
            (sourceHeight * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        // complete is called exactly once, whichever of the timeout, the copy callback or an
        // exception comes first. All three run on the main thread, so a plain var is enough.
        var answered = false
        val timeout = Runnable {
            if (!answered) {
                answered = true
                complete(null)
            }
        }
        postDelayed(timeout, 400L)
        try {
            PixelCopy.request(
                renderSurface,
                snapshot,
                { result ->
                    if (!answered) {
                        answered = true
                        removeCallbacks(timeout)
                        var left = snapshot.width
                        var top = snapshot.height
                        var right = -1
                        var bottom = -1
                        // If the surface was resized while the copy was in flight, the snapshot no
                        // longer matches sourceWidth/sourceHeight, and the bounds stay empty.
                        if (!released && result == PixelCopy.SUCCESS && renderSurface.width == sourceWidth && renderSurface.height == sourceHeight) {
                            val pixels = IntArray(snapshot.width * snapshot.height)
                            snapshot.getPixels(pixels, 0, snapshot.width, 0, 0, snapshot.width, snapshot.height)
                            // The design Y is mapped with the same 1280x720 fit as the dock, and
                            // rows from that point down are not scanned. Example: for a 320x180
                            // snapshot the fit is 0.25, so designY 600 gives 90 + 240 * 0.25 = 150
                            // and only rows 0..149 are scanned.
                            val occlusionLimitInReadback = excludeBelowDesignY?.let { designY ->
                                (snapshot.height / 2f + (designY - 360f) * min(snapshot.width / 1280f, snapshot.height / 720f))
                                    .toInt().coerceIn(0, snapshot.height)
                            } ?: snapshot.height
                            for (y in 0 until occlusionLimitInReadback) {
                                for (x in 0 until snapshot.width) {
                                    // The top byte of each ARGB pixel is its alpha, and pixels
                                    // below 192 are left out of the bounds.
                                    if ((pixels[y * snapshot.width + x] ushr 24) < 192) continue
                                    left = minOf(left, x)
                                    top = minOf(top, y)
                                    right = maxOf(right, x)
                                    bottom = maxOf(bottom, y)
                                }
                            }
                        }
                        // If no opaque pixel was found, right stays -1 and the result is null. A
                        // silhouette one column wide is also rejected.
                        val measured = if (right > left) {
                            CartridgeInsertionAlignment.fromPixels(left, right, snapshot.width, snapshot.height, top, bottom)
                        } else {
                            null
                        }
                        val alignment = measured?.validatedInsertionPose()
                        // A rejected or missing measurement is logged with both surface sizes and
                        // passed on as null.
                        if (alignment == null) {
                            val width = renderSurface.width
                            val height = renderSurface.height
                            Log.w(
                                "PocketInsertion",
                                "alignment readback rejected; measured=$measured; result=$result; source=${sourceWidth}x$sourceHeight; current=${width}x$height; using default",
                            )
                        }
                        complete(alignment)
                    }
                    // The snapshot is also recycled when the timeout has already answered and this
                    // late callback did nothing else.
                    snapshot.recycle()
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (_: Exception) {
            // removeCallbacks stops the pending timeout, so complete(null) is not sent a second
            // time.
            snapshot.recycle()
            removeCallbacks(timeout)
            if (!answered) {
                answered = true
                complete(null)
            }
        }
    }

    fun pauseFoilSweep(paused: Boolean) { renderSurface.foilSweepPaused = paused }

    fun setInsertionOcclusion(designY: Float?) {
        renderSurface.insertionOcclusionY = designY
    }

    fun setInsertionDock(alignment: CartridgeInsertionAlignment?) {
        renderSurface.setInsertionDock(alignment)
    }

    fun refreshTheme() = renderSurface.refreshTheme()

    fun setInsertionDockOpacity(value: Float) { renderSurface.setInsertionDockOpacity(value) }

    /**
     * This Y is also read by runAfterNextPresentedFrame when it places the dock readback rect.
     */
    fun setInsertionDockY(value: Float) { renderSurface.insertionDockY = value }

    fun setPresentationVisible(visible: Boolean) {
        if (released) return
        isPresentationVisible = visible
        // INVISIBLE, unlike GONE, keeps the layout size, so the surface keeps its dimensions for
        // later readbacks.
        visibility = if (visible) VISIBLE else INVISIBLE
        renderSurface.visibility = visibility
        tilt.setActive(visible && running && libraryTiltWanted)
        // The surface renders only while the layer is both visible and running, and either
        // condition alone stops it.
        if (visible && running) {
            renderSurface.startRendering()
        } else {
            renderSurface.stopRendering()
        }
    }

    fun startRendering() {
        if (released) return
        tiltFrameLogged = false
        running = true
        tilt.setActive(isPresentationVisible && libraryTiltWanted)
        // If the layer is hidden, rendering starts later through setPresentationVisible(true).
        if (isPresentationVisible) renderSurface.startRendering()
    }

    fun stopRendering() {
        running = false
        tilt.setActive(false)
        // stopRendering may be called after release, and then it only clears the local state.
        if (!released) renderSurface.stopRendering()
    }

    fun release() {
        // Repeat calls do nothing. Clearing the replay closure stops tilt callbacks from
        // submitting frames after teardown.
        if (released) return
        released = true
        resubmitLibraryPose = null
        tilt.setActive(false)
        renderSurface.destroyRenderHost()
    }

    val visualTiltYaw: Float get() = tilt.yaw
    val visualTiltPitch: Float get() = tilt.pitch

    /**
     * This exposes the same surface instance that the layer renders into.
     */
    val transitionCaptureSurface: SurfaceView get() = renderSurface

    /**
     * Removes this layer from its parent while the render surface is retained for
     * handoff, so the detach does not release the renderer.
     */
    fun detachForInsertionHandoff() {
        // This throws IllegalStateException if the layer is already released.
        check(!released)
        stopRendering()
        transferring = true
        renderSurface.retainForHandoff = true
        try {
            (parent as? ViewGroup)?.removeView(this)
        } finally {
            transferring = false
            renderSurface.retainForHandoff = false
        }
    }

    override fun onDetachedFromWindow() {
        // During a handoff the release is skipped, so the retained surface outlives the removal.
        if (!transferring) release()
        super.onDetachedFromWindow()
    }

    private companion object {
        /**
         * This is passed to the surface as its beginFrameRetryDelayMs.
         */
        const val PRODUCTION_BEGIN_FRAME_RETRY_DELAY_MS = 16L
    }
}

/**
 * The fragment is hidden below the insertion lip and fades in over the feather distance, which is
 * kept at a minimum of 0.00001 so smoothstep never gets a zero-width range. The contact shade
 * darkens to 0.68 at the lip and recovers to full over 14 feathers. RGB is multiplied by the
 * opacity, giving premultiplied output.
 */
private const val COMPOSITOR_FRAGMENT_SHADER = """
void material(inout MaterialInputs material) {
    prepareMaterial(material);
    // The Android emulator's OpenGL render-target image has a bottom-left
    // origin while the final Surface uses top-left screen coordinates. Keep
    // X unchanged and flip only Y; rotating the quad would also mirror the
    // carousel's left/right presentation state.
    float2 uv = float2(getUV0().x, 1.0 - getUV0().y);
    float4 color = texture(materialParams_cardTexture, uv);
    // The compositor camera has zero X/Y translation. Its world Y is screen-up NDC.
    float distanceToLip = getWorldPosition().y - materialParams.insertionClip.x;
    float feather = max(materialParams.insertionClip.y, 0.00001);
    float visibility = smoothstep(0.0, feather, distanceToLip);
    float contactShade = mix(0.68, 1.0, smoothstep(0.0, feather * 14.0, distanceToLip));
    float opacity = materialParams.alpha * visibility;
    material.baseColor = float4(color.rgb * contactShade * materialParams.sideBrightness * opacity, color.a * opacity);
}
"""
