/*
 * Turns a UI haptic request at a given level into a vibration or view feedback by passing
 * Android-specific lambdas to dispatchUiHaptic: one for whether direct vibration is allowed, one
 * that looks up a vibrator motor, and one for view haptic feedback. The motor lookup is cached
 * once it succeeds. AndroidMotor plays a predefined tick or click effect where the device reports
 * support, otherwise a short one-shot pulse. It uses touch vibration attributes on API 33+ and
 * sonification audio attributes before that. Levels 2 and above choose the stronger click variant,
 * and lower positive levels choose tick.
 */
package com.melravia.app

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.annotation.RequiresApi

internal object UiHaptics {
    fun perform(view: View, level: Int): UiHapticDispatchResult = dispatchUiHaptic(
        level = level,
        directAllowed = {
            directTouchAllowed(Build.VERSION.SDK_INT) {
                // The setting is read only below API 33. A value of 0 blocks direct vibration, and
                // a missing setting defaults to 1, which allows it.
                Settings.System.getInt(
                    view.context.contentResolver,
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    1,
                ) != 0
            }
        },
        motor = { handsetMotor(view.context) },
        viewFeedback = {
            val constant = if (level >= 2) {
                // Level 2 and above get the key-press feedback, and level 1 gets a clock tick,
                // matching AndroidMotor's click and tick split.
                HapticFeedbackConstants.VIRTUAL_KEY
            } else {
                HapticFeedbackConstants.CLOCK_TICK
            }
            view.performHapticFeedback(constant)
        },
    )

    /**
     * Only a found motor is stored, so while no vibrator exists every call repeats the lookup.
     */
    private var cachedMotor: HandsetMotor? = null

    private fun handsetMotor(context: Context): HandsetMotor? {
        cachedMotor?.let { return it }
        val appContext = context.applicationContext
        // On API 31+ the VibratorManager default is preferred. A RuntimeException or a vibrator
        // without hardware falls through to the plain Vibrator service.
        val managedVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                appContext.getSystemService(VibratorManager::class.java)
                    ?.defaultVibrator
                    ?.takeIf { it.hasVibrator() }
            } catch (_: RuntimeException) {
                null
            }
        } else {
            null
        }
        val vibrator = managedVibrator
            ?: appContext.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() }
            ?: return null
        return AndroidMotor(vibrator).also { cachedMotor = it }
    }

    private class AndroidMotor(private val vibrator: Vibrator) : HandsetMotor {
        /**
         * Support is queried lazily, once per motor. Below API 30 both flags are false, so presets
         * are skipped for the pulse.
         */
        private val supportsTick by lazy { supported(VibrationEffect.EFFECT_TICK) }
        private val supportsClick by lazy { supported(VibrationEffect.EFFECT_CLICK) }
        /**
         * The tick pulse lasts 18 ms and the click pulse 26 ms, both at default amplitude.
         */
        private val tickPulse = VibrationEffect.createOneShot(
            18,
            VibrationEffect.DEFAULT_AMPLITUDE,
        )
        private val clickPulse = VibrationEffect.createOneShot(
            26,
            VibrationEffect.DEFAULT_AMPLITUDE,
        )
        private val legacyAttributes by lazy {
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build()
        }

        private fun supported(effect: Int): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            vibrator.areAllEffectsSupported(effect) == Vibrator.VIBRATION_EFFECT_SUPPORT_YES

        override fun supportsPreset(level: Int): Boolean {
            return if (level >= 2) supportsClick else supportsTick
        }

        override fun playPreset(level: Int) {
            // supportsPreset is false below API 30, so dispatch only reaches this with presets
            // supported. The guard keeps createPredefined, which needs API 29, from running
            // earlier.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val effectId = if (level >= 2) {
                VibrationEffect.EFFECT_CLICK
            } else {
                VibrationEffect.EFFECT_TICK
            }
            play(VibrationEffect.createPredefined(effectId))
        }

        override fun playPulse(level: Int) {
            play(if (level >= 2) clickPulse else tickPulse)
        }

        private fun play(effect: VibrationEffect) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, TouchAttributes.modern)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(effect, legacyAttributes)
            }
        }
    }

    /**
     * Keeping the attributes in their own object means VibrationAttributes is built only on first
     * access, which play makes only on API 33+.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private object TouchAttributes {
        val modern = VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH)
    }
}
