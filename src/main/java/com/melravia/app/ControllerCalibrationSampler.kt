/*
 * Collects analog readings in two phases, first with the controls at rest and then while they are
 * moved through their range, and turns them into a calibration draft. record files each non-empty
 * map into the current phase's list. beginRange switches from REST to RANGE only once enough rest
 * samples exist, and buildDraft needs enough range samples as well. Rest averages give the stick
 * centers and trigger rests, the rest spread sets the stick deadzone, and range peaks set
 * sensitivity.
 */
package com.melravia.app

import kotlin.math.abs

class ControllerCalibrationSampler(private val baseline: ControllerProfile) {
    private val restSamples = mutableListOf<Map<ControllerAnalogControl, Float>>()
    private val rangeSamples = mutableListOf<Map<ControllerAnalogControl, Float>>()
    var phase = ControllerCalibrationSamplingPhase.REST
        private set

    fun record(values: Map<ControllerAnalogControl, Float>) {
        if (values.isEmpty()) return
        when (phase) {
            // A copy is stored, so later changes to the caller's map do not alter the recorded
            // samples.
            ControllerCalibrationSamplingPhase.REST -> restSamples.add(values.toMap())
            ControllerCalibrationSamplingPhase.RANGE -> rangeSamples.add(values.toMap())
        }
    }

    fun status(): ControllerCalibrationSamplingStatus =
        ControllerCalibrationSamplingStatus(
            phase = phase,
            sampleCount = if (phase == ControllerCalibrationSamplingPhase.REST) {
                restSamples.size
            } else {
                rangeSamples.size
            }
        )

    fun beginRange(): Boolean {
        // Fails without changing phase if sampling is already in RANGE or fewer than MIN_SAMPLES
        // rest readings were recorded.
        if (phase != ControllerCalibrationSamplingPhase.REST || restSamples.size < MIN_SAMPLES) {
            return false
        }
        phase = ControllerCalibrationSamplingPhase.RANGE
        return true
    }

    fun buildDraft(): ControllerCalibrationDraft? {
        // Returns null until beginRange has succeeded and at least MIN_SAMPLES range readings have
        // arrived.
        if (phase != ControllerCalibrationSamplingPhase.RANGE || rangeSamples.size < MIN_SAMPLES) {
            return null
        }
        val leftRest = restAverage(ControllerAnalogControl.LEFT_X).coerceIn(-1f, 1f)
        val verticalRest = restAverage(ControllerAnalogControl.LEFT_Y).coerceIn(-1f, 1f)
        val leftTriggerRest = restAverage(ControllerAnalogControl.LEFT_TRIGGER).coerceIn(0f, 1f)
        val rightTriggerRest = restAverage(ControllerAnalogControl.RIGHT_TRIGGER).coerceIn(0f, 1f)
        return ControllerCalibrationDraft(
            baseline = baseline,
            horizontalAxis = sampledAxis(
                ControllerAnalogControl.LEFT_X,
                leftRest,
                baseline.horizontalAxis
            ),
            verticalAxis = sampledAxis(
                ControllerAnalogControl.LEFT_Y,
                verticalRest,
                baseline.verticalAxis
            ),
            leftTrigger = sampledTrigger(
                ControllerAnalogControl.LEFT_TRIGGER,
                leftTriggerRest,
                baseline.leftTrigger
            ),
            rightTrigger = sampledTrigger(
                ControllerAnalogControl.RIGHT_TRIGGER,
                rightTriggerRest,
                baseline.rightTrigger
            )
        )
    }

    /**
     * A control missing from every sample gives an empty list whose average is NaN, so the result
     * falls back to 0.
     */
    private fun restAverage(control: ControllerAnalogControl): Float =
        restSamples.mapNotNull { it[control] }
            .average()
            .takeUnless { it.isInfinite() || it.isNaN() }
            ?.toFloat()
            ?: 0f

    private fun sampledAxis(
        control: ControllerAnalogControl,
        center: Float,
        baseline: ControllerAxisCalibration
    ): ControllerAxisCalibration {
        val restMaximum = restSamples.mapNotNull { it[control] }
            .maxOfOrNull { abs(it - center) } ?: 0f
        val range = rangeSamples.mapNotNull { it[control] }
            .maxOfOrNull { abs(it - center) } ?: 0f
        // Too little movement to measure: only recenter the axis.
        if (range < 0.20f) {
            return baseline.copy(center = center)
        }
        // The deadzone is the widest rest deviation plus 0.05, kept between 0.08 and 0.45. A rest
        // spread of 0.10 gives deadzone 0.15, activation 0.30 and release 0.20.
        val deadzone = maxOf(0.08f, restMaximum + 0.05f).coerceAtMost(0.45f)
        return baseline.copy(
            center = center,
            deadzone = deadzone,
            activationThreshold = maxOf(deadzone + 0.12f, 0.30f).coerceAtMost(0.90f),
            releaseThreshold = maxOf(deadzone, deadzone + 0.05f).coerceAtMost(0.75f),
            sensitivity = (1f / range).coerceIn(0.25f, 2f)
        )
    }

    private fun sampledTrigger(
        control: ControllerAnalogControl,
        rest: Float,
        baseline: ControllerTriggerCalibration
    ): ControllerTriggerCalibration {
        val peak = rangeSamples.mapNotNull { it[control] }.maxOrNull() ?: rest
        val travel = peak - rest
        // With under 0.20 of travel, only the rest is kept, capped at the baseline release
        // threshold. Otherwise fixed thresholds are used and sensitivity is 1 divided by travel,
        // so 0.8 of travel gives 1.25.
        if (travel < 0.20f) {
            return baseline.copy(rest = rest.coerceAtMost(baseline.releaseThreshold))
        }
        return baseline.copy(
            rest = rest.coerceAtMost(0.20f),
            activationThreshold = 0.55f,
            releaseThreshold = 0.35f,
            sensitivity = (1f / travel).coerceIn(0.25f, 2f)
        )
    }

    private companion object {
        const val MIN_SAMPLES = 5
    }
}
