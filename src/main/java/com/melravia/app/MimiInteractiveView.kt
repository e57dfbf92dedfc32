/*
 * Draws an interactive figure from JSON assets that arrive asynchronously, with a cell-drawn line
 * face shown until they load. Each frame advances the interaction model by the elapsed time and
 * picks a clip frame from the pose. It then draws the body parts into a layer, clears the area
 * under the head, and draws the neck, head, mouth and eyes on top. Taps and shakes from the
 * accelerometer feed the model. Sensors stay registered only while the view is shown, has window
 * focus and animators are enabled, and the lifecycle callbacks re-check that condition.
 */
package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray

class MimiInteractiveView(
    context: Context,
    private val ink: Int,
) : View(context),
    SensorEventListener {
    val model = MimiInteractionModel()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink }
    private val erase = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private var body: MimiBodyAssets.Data? = null
    private var manager: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * Low-pass gravity estimate, used only when the raw accelerometer is the sensor in use.
     */
    private val gravity = DoubleArray(3)
    private var calibrated = false
    private val gate = MimiShakeGate()
    /**
     * Uptime of the previous running frame; 0 makes the next frame skip advancing, so pauses never
     * produce a jump.
     */
    private var last = 0L
    var drawCount = 0
        private set
    var sensorEvents = 0
        private set
    var registered = false
        private set
    val assetsReady: Boolean get() = body != null
    val assetLoadDurationMs: Long get() = MimiBodyAssets.loadDurationMs
    val assetLoadOnMain: Boolean get() = MimiBodyAssets.loadedOnMain
    val motionEnabled: Boolean get() = ValueAnimator.areAnimatorsEnabled()

    init {
        // The weak reference keeps the asset callback from holding a discarded view; resetting
        // last stops the first asset frame from advancing by stale time.
        val weakView = WeakReference(this)
        MimiBodyAssets.request(context) { assets ->
            weakView.get()?.let {
                it.body = assets
                it.last = 0
                it.invalidate()
            }
        }
        tag = "settings.about.mimi"
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        setOnClickListener {
            if (motionEnabled) {
                model.tap()
                invalidate()
            }
        }
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawCount++
        val now = SystemClock.uptimeMillis()
        val running = isShown && hasWindowFocus() && motionEnabled
        if (running) {
            if (last != 0L) {
                // A 250 ms gap advances the model by only 100 ms.
                model.advance((now - last).coerceIn(0L, 100L))
            }
        }
        last = if (running) now else 0L
        val assets = body
        if (assets == null) {
            // Cells fill 70% of a 44 by 32 grid, and the origin sits 22 cells left and 13 up from
            // the centre.
            val cell = min(width / 44f, height / 32f) * 0.7f
            val x = width / 2f - 22 * cell
            val y = height / 2f - 13 * cell
            MimiLine.draw(MimiThumbnailMotion.face(now, running)) { px, py ->
                canvas.drawRect(x + px * cell, y + py * cell, x + (px + 1) * cell, y + (py + 1) * cell, paint)
            }
            if (running) {
                postInvalidateOnAnimation()
            }
            return
        }
        val sourceAssets = assets.source
        val paths = assets.paths
        val pose = model.pose()
        val clip = assets.clips.getValue(pose.clip).getJSONArray("frames")
        // Maps progress onto a frame index: 0.5 over 11 frames gives 5. Out-of-range progress is
        // clamped.
        val frame = clip.getJSONObject((pose.progress * (clip.length() - 1)).roundToInt().coerceIn(0, clip.length() - 1))
        val head = frame.getJSONArray("head")
        val headAsset = sourceAssets.getJSONObject("head")
        // Assets use a 72 by 64 unit space, scaled uniformly and centred.
        val scale = min(width / 72f, height / 64f)
        canvas.save()
        canvas.translate((width - 72f * scale) / 2f, (height - 64f * scale) / 2f)
        canvas.scale(scale, scale)
        // The layer confines the CLEAR paints to the figure, so they do not punch through what
        // lies beneath the view.
        val layer = canvas.saveLayer(0f, 0f, 72f, 64f, null)
        paths.drawParts(frame.getJSONArray("parts"), canvas)
        canvas.save()
        canvas.transformHead(head, pose)
        // Clears the body under the head before the neck and head are drawn over it.
        assets.occlusion.draw(canvas, scale)
        canvas.restore()
        val neck = frame.getInt("neck")
        // A negative index means the frame has no neck.
        if (neck >= 0) {
            canvas.drawPath(paths[neck], paint)
        }
        canvas.save()
        canvas.transformHead(head, pose)
        paths.drawParts(headAsset.getJSONArray("fixed"), canvas)
        // Head value 3 plus gaze shifts the face features sideways.
        canvas.translate((head.getDouble(3) + pose.gaze).toFloat(), 0f)
        val age = model.faceAge
        // For 100 ms after a face change, the old face stays while its eyes close.
        val emotion = if (age < 100) model.oldFace else model.face
        val spec = sourceAssets.getJSONObject("faces").getJSONObject(emotion)
        val faceFrames = spec.getJSONArray("frames")
        // The face loops over period seconds at 30 frames per second: a 2.0 s period at time 4500
        // gives phase 0.5 and frame 15.
        val phase = (model.time % (spec.getDouble("period") * 1000).toLong()) / 1000.0
        val index = (phase * 30).toInt().coerceIn(0, faceFrames.length() - 1)
        val faceFrame = faceFrames.getJSONObject(index)
        // Eyes close over the first 100 ms, then reopen by 220 ms; age 50 and age 160 both give
        // 0.5. The floor of 0.08 keeps them from flattening fully.
        val eyeScale = when {
            age < 0L -> 1.0
            age < 100L -> 1 - age / 100.0
            age < 220L -> (age - 100) / 120.0
            else -> 1.0
        }.coerceIn(0.08, 1.0)
        canvas.drawPath(paths[faceFrame.getInt("mouth")], paint)
        canvas.save()
        // Scales about y = 13.5 so the eyes squash toward that line.
        canvas.translate(0f, 13.5f)
        canvas.scale(1f, eyeScale.toFloat())
        canvas.translate(0f, -13.5f)
        canvas.drawPath(paths[faceFrame.getInt("eyes")], paint)
        canvas.restore()
        canvas.restore()
        // Composites the layer back onto the view.
        canvas.restoreToCount(layer)
        canvas.restore()
        sensors(running)
        if (running) {
            postInvalidateOnAnimation()
        }
    }

    private fun android.graphics.Canvas.transformHead(array: JSONArray, pose: MimiInteractionModel.Pose) {
        translate(array.getDouble(0).toFloat(), (array.getDouble(1) + pose.drop).toFloat())
        // Rotates about 21.5, 19 in asset units.
        rotate(array.getDouble(2).toFloat(), 21.5f, 19f)
    }

    private fun List<Path>.drawParts(
        array: JSONArray,
        canvas: android.graphics.Canvas,
    ) {
        for (i in 0 until array.length()) {
            val part = array.getJSONArray(i)
            // A flag of 0 erases within the layer; any other value draws in ink.
            canvas.drawPath(this[part.getInt(0)], if (part.getInt(1) == 0) erase else paint)
        }
    }

    private fun sensors(running: Boolean) {
        // Stopping also drops calibration and resets the gate, so a restart begins fresh.
        if (!running) {
            manager?.unregisterListener(this)
            registered = false
            calibrated = false
            gate.reset()
            return
        }
        if (registered) {
            return
        }
        val service = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        manager = service
        // Linear acceleration is preferred; raw readings are filtered in onSensorChanged. With
        // neither sensor, registered stays false and a later frame tries again.
        sensor = service.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: service.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: return
        registered = service.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!isShown || !hasWindowFocus() || !motionEnabled) return
        sensorEvents++
        val v = doubleArrayOf(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble())
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            if (!calibrated) {
                // The first raw sample only seeds gravity and is dropped.
                repeat(3) { gravity[it] = v[it] }
                calibrated = true
                return
            }
            repeat(3) {
                // With gravity at 9.8 and a reading of 12.0, gravity becomes 10.13 and the linear
                // value 1.87.
                gravity[it] = gravity[it] * .85 + v[it] * .15
                v[it] -= gravity[it]
            }
        }
        // Nanosecond timestamp converted to milliseconds.
        acceptLinearSample(v[0], v[1], v[2], event.timestamp / 1_000_000)
    }

    fun acceptLinearSample(
        x: Double,
        y: Double,
        z: Double,
        t: Long,
    ) {
        // Re-checks the running conditions because this can be called directly.
        if (isShown && hasWindowFocus() && motionEnabled && gate.sample(x, y, z, t)) {
            model.shake()
            invalidate()
        }
    }

    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int,
    ) = Unit

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sensors(isShown && hasWindowFocus() && motionEnabled)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Resets last so time without focus is not fed to the model.
        last = 0
        sensors(hasFocus && isShown && motionEnabled)
        if (hasFocus) invalidate()
    }

    override fun onVisibilityChanged(
        changedView: android.view.View,
        visibility: Int,
    ) {
        super.onVisibilityChanged(changedView, visibility)
        last = 0
        // Sensors are touched only once a manager exists, that is, after a registration attempt.
        manager?.let { sensors(visibility == VISIBLE && isShown && hasWindowFocus() && motionEnabled) }
        if (visibility == VISIBLE) invalidate()
    }

    override fun onDetachedFromWindow() {
        last = 0
        // Unregisters before detaching so no events arrive for a detached view.
        sensors(false)
        super.onDetachedFromWindow()
    }
}
