/*
 * Carries state across a screen transition into or out of a game: a scaled snapshot of the window,
 * the cartridge insertion layout, the ROM and any failure, plus one detached renderer layer. That
 * layer is held for at most 20 seconds. Callers capture the screen, then build a cover that shows
 * the snapshot with optional waiting and loading views, and later fade it out with dismiss.
 * afterDraw runs a callback once a frame is committed or 200 ms pass. Each completion is guarded
 * by a flag, so it runs once even when a timeout and the real signal both fire.
 */
package com.melravia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.min

internal object GameTransitionHandoff {
    /**
     * Written only by a successful capture and shown full-screen by cover.
     */
    var image: Bitmap? = null
    var insertionSpec: CartridgeRenderSpec? = null
    var insertionAlignment = CartridgeInsertionAlignment()
    /**
     * Computed once from the initial alignment; reassigning insertionAlignment does not update
     * this layout by itself.
     */
    var insertionLayout = CartridgeInsertionLayout.from(insertionAlignment)
    var insertionWaitStartedAt = 0L
    /**
     * At most one layer is pending at a time.
     */
    private var pendingInsertionLayer: SingleEngineCartridgeLayer? = null
    private val rendererLeaseHandler = Handler(Looper.getMainLooper())
    /**
     * Posted when a layer is offered, so a layer nobody takes within 20 seconds is released.
     */
    private val expireRendererLease = Runnable { releaseInsertionLayer() }
    var romUri: String? = null
    var rom: ByteArray? = null
    var failure: String? = null
    var returning = false

    fun offerInsertionLayer(layer: SingleEngineCartridgeLayer) {
        // Releasing first cancels the old expiry timer and frees the previous layer before the new
        // one is stored.
        releaseInsertionLayer()
        layer.detachForInsertionHandoff()
        pendingInsertionLayer = layer
        rendererLeaseHandler.postDelayed(expireRendererLease, 20_000)
    }

    fun takeInsertionLayer(): SingleEngineCartridgeLayer? {
        // After the timer is cancelled, the caller owns the returned layer and must release it.
        // The result is null when nothing is pending or the layer already expired.
        rendererLeaseHandler.removeCallbacks(expireRendererLease)
        return pendingInsertionLayer.also { pendingInsertionLayer = null }
    }

    fun releaseInsertionLayer() {
        takeInsertionLayer()?.release()
    }

    fun afterDraw(activity: Activity, complete: () -> Unit) {
        val decor = activity.window.decorView
        // Whichever of the frame signal and the 200 ms fallback arrives first runs complete; the
        // other is ignored.
        var finished = false
        val finish = Runnable {
            if (!finished) {
                finished = true
                complete()
            }
        }
        // On API 29 and later with hardware acceleration, this waits for the next frame commit and
        // forces one with invalidate. Otherwise two nested animation callbacks stand in for one
        // drawn frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && decor.isHardwareAccelerated) {
            decor.viewTreeObserver.registerFrameCommitCallback { decor.post(finish) }
            decor.invalidate()
        } else decor.postOnAnimation { decor.postOnAnimation { finish.run() } }
        decor.postDelayed(finish, 200)
    }

    fun capture(
        activity: Activity,
        surface: SurfaceView? = null,
        omitLoadingActions: Boolean = false,
        complete: () -> Unit,
    ) {
        val decor = activity.window.decorView
        // A zero-sized or destroyed window has nothing to copy, so complete runs at once and image
        // is left unchanged.
        if (decor.width <= 0 || decor.height <= 0 || activity.isDestroyed) return complete()
        // The longest side is capped at 1280 px; e.g. a 2400x1080 window gives scale 0.5333 and a
        // 1280x576 bitmap, while smaller windows keep scale 1.
        val scale = min(1f, 1280f / maxOf(decor.width, decor.height))
        val bitmap = Bitmap.createBitmap(
            (decor.width * scale).toInt().coerceAtLeast(1),
            (decor.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val handler = Handler(Looper.getMainLooper())
        var finished = false
        val finish = Runnable {
            if (!finished) {
                finished = true
                complete()
            }
        }
        // This timeout calls complete without setting image: 160 ms for a window copy, 320 ms when
        // a surface copy follows.
        handler.postDelayed(finish, if (surface == null) 160 else 320)
        fun captureFinish() {
            // Stops here if the timeout already completed.
            if (finished) return
            finished = true
            handler.removeCallbacks(finish)
            if (insertionSpec != null) {
                // Paint over the insertion indicator area in the captured frame.
                val scaleX = bitmap.width / 1280f
                val scaleY = bitmap.height / 720f
                // Positions come from a 1280x720 logical frame centred in the bitmap. E.g. a
                // 1280x576 bitmap gives logicalScale 0.8, so indicatorY 400 lands 32 px below
                // centre, at y 320.
                val logicalScale = min(scaleX, scaleY)
                val patchCenterX = bitmap.width / 2f
                val patchCenterY = bitmap.height / 2f +
                    (insertionLayout.indicatorY - 360f) *
                    logicalScale
                // Half the side of the square patch: 18 dp, shrunk by the same capture scale.
                val patchRadius = activity.resources.displayMetrics.density * 18f * scale
                Canvas(bitmap).drawRect(
                    patchCenterX - patchRadius,
                    patchCenterY - patchRadius,
                    patchCenterX + patchRadius,
                    patchCenterY + patchRadius,
                    Paint().apply {
                        color = GameTransitionPalette.from(activity).background
                    },
                )
            }
            if (omitLoadingActions) {
                // Pixels per dp in bitmap space.
                val density = activity.resources.displayMetrics.density * scale
                val logicalScale = min(bitmap.width / 1280f, bitmap.height / 720f)
                // With an insertion spec, the cancel patch follows the layout's logical cancelY;
                // otherwise it sits 48 dp above the bottom edge.
                val cancelY = if (insertionSpec != null) {
                    bitmap.height / 2f + (insertionLayout.cancelY - 360f) * logicalScale
                } else {
                    bitmap.height - 48f * density
                }
                // The patch covers an 80 by 56 dp box centred horizontally on the cancel position.
                val patchRadiusX = 40f * density
                val patchRadiusY = 28f * density
                Canvas(bitmap).drawRect(
                    bitmap.width / 2f - patchRadiusX,
                    cancelY - patchRadiusY,
                    bitmap.width / 2f + patchRadiusX,
                    cancelY + patchRadiusY,
                    Paint().apply {
                        color = GameTransitionPalette.from(activity).background
                    },
                )
            }
            // The only place image is set; after a failure or timeout the previous snapshot stays.
            image = bitmap
            complete()
        }
        try {
            // The whole window is copied first; a shown, valid surface is then copied on its own
            // and drawn over that copy at its window position.
            PixelCopy.request(activity.window, bitmap, { result ->
                if (finished) return@request
                // A failed window copy ends through finish, leaving image unchanged.
                if (result != PixelCopy.SUCCESS) finish.run()
                else if (surface == null || !surface.holder.surface.isValid || !surface.isShown) captureFinish()
                else {
                    // Same size as the window bitmap; PixelCopy scales the surface content to fill
                    // it.
                    val videoBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                    try {
                        PixelCopy.request(surface, videoBitmap, { videoResult ->
                            if (finished) return@request
                            if (videoResult == PixelCopy.SUCCESS) {
                                // The destination rect is the surface's window position and its
                                // view-scaled size, mapped into bitmap space by scale.
                                val location = IntArray(2)
                                surface.getLocationInWindow(location)
                                Canvas(bitmap).drawBitmap(
                                    videoBitmap,
                                    null,
                                    RectF(
                                        location[0] * scale,
                                        location[1] * scale,
                                        (location[0] + surface.width * surface.scaleX) * scale,
                                        (location[1] + surface.height * surface.scaleY) * scale,
                                    ),
                                    Paint(Paint.FILTER_BITMAP_FLAG),
                                )
                            }
                            // A failed or thrown surface copy still keeps the window snapshot.
                            captureFinish()
                        }, handler)
                    } catch (_: Exception) {
                        captureFinish()
                    }
                }
            }, handler)
        } catch (_: Exception) {
            // If the request itself throws, the fallback completes without a snapshot.
            finish.run()
        }
    }

    fun cover(
        activity: Activity,
        showLoading: Boolean = true,
        cancel: (() -> Unit)? = null,
    ): FrameLayout =
        FrameLayout(activity).apply {
            // Being clickable stops touches from reaching the views underneath the cover.
            setBackgroundColor(GameTransitionPalette.from(activity).background)
            isClickable = true
            image?.let { bitmap ->
                addView(
                    ImageView(activity).apply {
                        // FIT_CENTER keeps the snapshot's aspect ratio, with the palette
                        // background showing around it.
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageBitmap(bitmap)
                    },
                    FrameLayout.LayoutParams(-1, -1),
                )
            }
            // Both overlays need a cancel action; the waiting view also needs an insertion spec.
            if (cancel != null && insertionSpec != null) {
                addView(
                    CartridgeInsertionWaitingView(
                        activity,
                        insertionWaitStartedAt,
                        insertionAlignment,
                    ),
                    FrameLayout.LayoutParams(-1, -1),
                )
            }
            if (cancel != null && showLoading) {
                addView(
                    GameTransitionLoadingView(activity, insertionSpec != null, cancel),
                    FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                        .apply { bottomMargin = (24 * activity.resources.displayMetrics.density).toInt() },
                )
            }
            // The cover attaches itself to the activity content; callers keep the returned view to
            // pass to dismiss.
            activity.addContentView(this, ViewGroup.LayoutParams(-1, -1))
        }

    fun dismiss(cover: FrameLayout?, duration: Long = 180, complete: () -> Unit = {}) {
        // With no cover, complete still runs, immediately.
        if (cover == null) return complete()
        // Both kinds of overlay are told to stop waiting before the fade starts.
        for (i in 0 until cover.childCount) {
            (cover.getChildAt(i) as? CartridgeInsertionWaitingView)?.finishWaiting()
        }
        for (i in 0 until cover.childCount) {
            (cover.getChildAt(i) as? GameTransitionLoadingView)?.finishWaiting()
        }
        // The cover is removed, and complete runs, only when the fade ends (180 ms by default).
        cover.animate().alpha(0f).setDuration(duration).withEndAction {
            (cover.parent as? ViewGroup)?.removeView(cover)
            complete()
        }.start()
    }
}
