/*
 * Turns device motion into smoothed yaw and pitch values for a host view, clamped to ±26 and
 * reported through onChanged after each accepted sample. setActive registers every available
 * sensor on the main looper. onSensorChanged settles on the first sensor that reports and later
 * prefers an earlier list entry, unless a rotation-vector sensor is already in use. Rotation
 * vectors pass through screen remapping and the adaptive pose, while gravity or filtered
 * accelerometer readings pass through rest detection that slowly recenters the origin. Both paths
 * end in smoothTo, and a watchdog registers the sensors again when samples stop arriving.
 */
package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt

internal class CartridgeTiltController(
    private val host: View,
    private val onChanged: () -> Unit = {},
) : SensorEventListener {
    private val manager = host.context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    // List order is priority, with a lower index winning, and sensorIndex points into this list.
    private val sensors = listOf(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER)
        .mapNotNull { type -> manager?.getDefaultSensor(type) }
    // Sensor callbacks and the watchdog both run on the main looper, so this state is only touched
    // from that thread.
    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    private var origin: Pair<Float, Float>? = null
    private var pitchOrigin: Float? = null
    private var lastTime = 0L
    private var sampleAt = 0L
    private var startedAt = 0L
    private var expectedHeartbeat = 0L
    private var heartbeatTicks = 0
    // Runs every WATCHDOG_MS while active. If no sample arrives within 250 ms from a chosen
    // sensor, or within 1,000 ms before any sensor is chosen, it drops all registrations and
    // registers the whole list again, so the priority choice starts over.
    private val startupWatchdog = object : Runnable {
        override fun run() {
            if (!active) return
            val now = SystemClock.uptimeMillis()
            // Logs only in the first 8 seconds and only on every fifth 100 ms tick, which is twice
            // a second.
            if (now - startedAt < 8_000L && heartbeatTicks++ % 5 == 0) {
                trace("heartbeat lagMs=${now - expectedHeartbeat} focus=${host.hasWindowFocus()} shown=${host.isShown} sampleGapMs=${now - sampleAt}")
            }
            val providerReady = sensorIndex >= 0
            if (CartridgeTiltTiming.stale(now, sampleAt, providerReady)) {
                if (providerReady) trace("stale type=${sensors[sensorIndex].type}")
                manager?.unregisterListener(this@CartridgeTiltController)
                sensorIndex = -1
                // Resetting sampleAt restarts the stale window, so the new registration gets a
                // full second before the next retry.
                sampleAt = now
                registerSensors()
            }
            expectedHeartbeat = now + CartridgeTiltTiming.WATCHDOG_MS
            handler.postDelayed(this, CartridgeTiltTiming.WATCHDOG_MS)
        }
    }
    private var previousGravity: FloatArray? = null
    private var gravityAnchor: FloatArray? = null
    private var gravityStableSeconds = 0f
    // Filtered accelerometer state, updated in place. A sensor switch keeps it, and only setActive
    // clears it.
    private var rawGravity: FloatArray? = null
    private val deviceMatrix = FloatArray(9)
    private val screenMatrix = FloatArray(9)
    private val adaptivePose = CartridgeAdaptivePose()
    // -1 makes the first sample count as a rotation change.
    private var rotation = -1
    private var sensorIndex = -1
    private var loggedMotion = false
    // Tilt held at the moment of a sensor switch, added to later targets and decayed in smoothTo.
    private var handoffYaw = 0f
    private var handoffPitch = 0f
    private val diagnosticLines = ArrayDeque<String>()

    var yaw = 0f
        private set
    var pitch = 0f
        private set

    private fun registerSensors() {
        // Sampling period of 33,333 µs, about 30 Hz.
        sensors.forEach { sensor ->
            val ok = manager?.registerListener(
                this,
                sensor,
                33_333,
                handler,
            ) == true
            trace("register type=${sensor.type} ok=$ok")
        }
    }

    fun setActive(wanted: Boolean) {
        // Tilt stays off when no sensor exists or when system animations are disabled.
        val next = wanted && sensors.isNotEmpty() && ValueAnimator.areAnimatorsEnabled()
        if (active == next) return
        active = next
        // Every transition zeroes the pose, the origins and the output, so a restart never resumes
        // an old baseline.
        origin = null; pitchOrigin = null; adaptivePose.reset(); previousGravity = null; gravityAnchor = null; gravityStableSeconds = 0f; handler.removeCallbacks(startupWatchdog); sensorIndex = -1; loggedMotion = false
        rawGravity = null; handoffYaw = 0f; handoffPitch = 0f
        yaw = 0f; pitch = 0f; lastTime = 0L
        if (next) {
            startedAt = SystemClock.uptimeMillis()
            sampleAt = startedAt; heartbeatTicks = 0
            registerSensors()
            expectedHeartbeat = SystemClock.uptimeMillis() + CartridgeTiltTiming.WATCHDOG_MS
            handler.postDelayed(startupWatchdog, CartridgeTiltTiming.WATCHDOG_MS)
        } else {
            manager?.unregisterListener(this); trace("stopped")
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Drops the sample if fewer than three values arrive or if any value is NaN or infinite.
        if (!active || event.values.size < 3 || event.values.any { it.isInfinite() || it.isNaN() }) return
        val nextType = sensors.indexOf(event.sensor)
        if (nextType < 0) return
        val currentSensor = sensors.getOrNull(sensorIndex)
        if (currentSensor != event.sensor) {
            // A switch happens when no sensor is chosen yet, or when the new sensor is earlier in
            // the list and the current one is not a rotation vector. A chosen rotation vector
            // stays until sensorIndex is reset.
            if (currentSensor != null && (isOrientation(currentSensor.type) || nextType > sensorIndex)) return
            handoffYaw = yaw; handoffPitch = pitch
            sensorIndex = nextType
            adaptivePose.reset()
            origin = null; pitchOrigin = null; previousGravity = null; gravityAnchor = null; gravityStableSeconds = 0f; lastTime = 0L
            trace("first sample type=${event.sensor.type} ageMs=${(SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000}")
            // The other sensors come back only when the whole list is registered again.
            if (isOrientation(event.sensor.type)) sensors.filter { it != event.sensor }.forEach { manager?.unregisterListener(this, it) }
        }
        sampleAt = SystemClock.uptimeMillis()
        // A view without a display counts as ROTATION_0.
        val current = host.display?.rotation ?: Surface.ROTATION_0
        if (isOrientation(event.sensor.type)) {
            SensorManager.getRotationMatrixFromVector(deviceMatrix, event.values)
            // The axis pairs make x and y follow the screen; the gravity path below uses the same
            // mapping.
            val axes = when (current) {
                Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            }
            // remapCoordinateSystem returns false for an invalid axis pair, and the sample is then
            // dropped.
            if (!SensorManager.remapCoordinateSystem(deviceMatrix, axes.first, axes.second, screenMatrix)) return
            if (rotation != current) { adaptivePose.reset(); rotation = current }
            val pose = adaptivePose.update(screenMatrix, event.timestamp)
            smoothTo(pose.first, pose.second, event.timestamp)
            return
        }
        // The first accelerometer sample seeds rawGravity with a copy, and later samples are
        // blended into that copy.
        val values = if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            rawGravity ?: event.values.copyOf().also { rawGravity = it }
        } else event.values
        var raw = values
        if (values === rawGravity) {
            val dt = if (lastTime == 0L) 0.033f else ((event.timestamp - lastTime) / 1_000_000_000f).coerceIn(0f, 0.1f)
            // Low-pass filter with a 0.12 s time constant. At dt 0.033 the factor is 1 -
            // exp(-0.275), about 0.24.
            val factor = 1f - exp(-dt / 0.12f)
            for (i in 0..2) values[i] += (event.values[i] - values[i]) * factor
        }
        val (yawRaw, pitchRaw) = when (current) {
            Surface.ROTATION_90 -> raw[1] to -raw[0]
            Surface.ROTATION_180 -> -raw[0] to -raw[1]
            Surface.ROTATION_270 -> -raw[1] to raw[0]
            else -> raw[0] to raw[1]
        }
        // Readings taken under another rotation used other axes, so the origins and the rest state
        // start over.
        if (rotation != current) { origin = null; pitchOrigin = null; rotation = current; previousGravity = null; gravityAnchor = null; gravityStableSeconds = 0f }
        val dt = if (lastTime == 0L) 0f else ((event.timestamp - lastTime) / 1_000_000_000f).coerceIn(0f, 0.1f)
        val vector = floatArrayOf(yawRaw, pitchRaw, raw[2])
        // Speed is the distance between successive vectors divided by dt. The first sample, or a
        // zero dt, gives 0.
        val speed = previousGravity?.takeIf { dt > 0f }?.let { previous ->
            val delta = vector.indices.sumOf { ((vector[it] - previous[it]) * (vector[it] - previous[it])).toDouble() }

            sqrt(delta) / dt
        } ?: 0.0
        val anchor = gravityAnchor ?: vector.also { gravityAnchor = it }
        val fromAnchor = vector.indices.sumOf { ((vector[it] - anchor[it]) * (vector[it] - anchor[it])).toDouble() }
        // 0.0144 is 0.12 squared, so drifting more than 0.12 from the anchor re-anchors it. Below
        // speed 1.0, rest time builds up to 2 s; between 1.0 and 3.4 it holds.
        if (speed >= 3.4 || fromAnchor > 0.0144) {
            gravityAnchor = vector; gravityStableSeconds = 0f
        } else if (speed < 1.0) gravityStableSeconds = (gravityStableSeconds + dt).coerceAtMost(2f)
        previousGravity = vector
        // After 0.35 s at rest, each sample keeps exp(-dt/1.6) of the tilt, about 0.98 at dt
        // 0.033, so the view eases back to centre.
        val stableWeight = if (gravityStableSeconds >= CartridgeTiltTiming.STABLE_SECONDS && speed < 1.0)
            exp(-dt / CartridgeTiltTiming.RETURN_SECONDS) else 1f

        val currentOrigin = (origin ?: (yawRaw to pitchRaw).also { origin = it }).let {
            // While the device rests, the yaw origin eases toward the current reading.
            if (stableWeight < 1f) yawRaw - CartridgeMotionMath.inverseResponse(
                CartridgeMotionMath.tilt(yawRaw - it.first, 26f) * stableWeight) / 9f to pitchRaw else it
        }
        origin = currentOrigin
        val yawInput = CartridgeMotionMath.tilt(yawRaw - currentOrigin.first, 26f)
        val pitchInput = CartridgeMotionMath.pitchAngle(pitchRaw, raw[2])?.let { current ->
            val displayingHome = pitchOrigin ?: current
            // Wraps the travel into -180 to 180. For example, current 10 and home 350 give (10 -
            // 350 + 540) % 360 - 180 = 20.
            val wrappedTravel = (current - displayingHome + 540f) % 360f - 180f
            val base = if (stableWeight < 1f) {
                val relaxed = CartridgeMotionMath.response(wrappedTravel) * stableWeight
                current - CartridgeMotionMath.inverseResponse(relaxed)
            } else displayingHome
            pitchOrigin = base
            CartridgeMotionMath.relativePitch(current, base)
        } ?: run {
            pitchOrigin = null; 0f
        }
        smoothTo(yawInput, pitchInput, event.timestamp)
    }

    private fun smoothTo(targetYaw: Float, targetPitch: Float, timestamp: Long) {
        // Timestamps are in nanoseconds. The first sample after a reset assumes 33 ms, and gaps
        // are capped at 0.1 s so a stall cannot cause a jump.
        val dt = if (lastTime == 0L) 0.033f else ((timestamp - lastTime) / 1_000_000_000f).coerceIn(0f, 0.1f)
        lastTime = timestamp
        // At dt 0.033, follow is 1 - exp(-0.33), about 0.28.
        val follow = 1f - exp(-dt / 0.1f)
        // The previous sensor's residual fades out so a sensor switch stays continuous.
        val handoffWeight = exp(-dt / CartridgeTiltTiming.RETURN_SECONDS)
        handoffYaw *= handoffWeight; handoffPitch *= handoffWeight
        // Clamping the target keeps yaw and pitch within ±26, because each step moves only part of
        // the way toward it.
        yaw += ((targetYaw + handoffYaw).coerceIn(-26f, 26f) - yaw) * follow
        pitch += ((targetPitch + handoffPitch).coerceIn(-26f, 26f) - pitch) * follow
        onChanged()
        if (!loggedMotion && max(abs(yaw), abs(pitch)) > 1f) { loggedMotion = true; trace("motion submitted yaw=$yaw pitch=$pitch") }
    }

    private fun isOrientation(type: Int) = type == Sensor.TYPE_ROTATION_VECTOR || type == Sensor.TYPE_GAME_ROTATION_VECTOR
    private fun trace(message: String) {}
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
