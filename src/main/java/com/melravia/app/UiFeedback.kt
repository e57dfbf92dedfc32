/*
 * Provides one session per Activity that plays short UI sounds and haptics for user actions,
 * tracking each action as an operation through UiFeedbackPolicy. Callers wrap a click in action()
 * or perform(), which opens an operation, runs the block and emits a fallback event unless the
 * block reserved the operation for later. Sound samples load asynchronously into a SoundPool and
 * play only once loaded and while ringer and stream volumes allow. resume() and pause() gate
 * feedback on foreground state, and the companion carries one operation across an Activity launch
 * through transfer() and takeLaunch().
 */
package com.melravia.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque

class UiFeedback private constructor(private val activity: Activity) {
    private val settings = AppSettingsStore(activity.applicationContext)
    internal val policy = UiFeedbackPolicy(SystemClock::uptimeMillis)
    private val audio = activity.getSystemService(AudioManager::class.java)!!
    private val accessibility = activity.getSystemService(AccessibilityManager::class.java)!!
    /**
     * Pool creation may fail; the pool then stays null and every pool call below is skipped
     * through safe calls, leaving only haptics.
     */
    private val pool = runCatching {
        SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        ).build()
    }.getOrNull()
    private val loaded = mutableSetOf<Int>()
    private val sounds = mutableMapOf<UiFeedbackSoundFamily, Int>()
    private val streams = ArrayDeque<Int>()
    internal val debugRecords = ArrayDeque<String>()
    private var disposed = false
    private var foreground = false
    private var active: UiFeedbackOperation? = null
    private var activeView: View? = null
    private var origin: UiFeedbackOrigin? = null

    init {
        // Only samples that finished loading with status 0 are recorded, and none after dispose,
        // so emit never plays a sample that is still loading.
        pool?.setOnLoadCompleteListener { _, sample, status ->
            if (!disposed && status == 0) loaded += sample
        }
        // Without a pool each family maps to 0 and, since no load callback fires, loaded stays
        // empty and nothing plays.
        runCatching {
            sounds += mapOf(
                UiFeedbackSoundFamily.ACTION to (pool?.load(activity, R.raw.ui_action, 1) ?: 0),
                UiFeedbackSoundFamily.TRANSITION to (pool?.load(activity, R.raw.ui_transition, 1) ?: 0),
                UiFeedbackSoundFamily.CARTRIDGE_GLIDE to (pool?.load(activity, R.raw.ui_cartridge_glide, 1) ?: 0),
                UiFeedbackSoundFamily.CARTRIDGE_SEAT to (pool?.load(activity, R.raw.ui_cartridge_seat, 1) ?: 0),
            )
        }.onFailure { Log.w("PocketUiFeedback", "Samples unavailable; UI remains usable", it) }
    }

    fun resume() { if (disposed) return; foreground = true; policy.resume(); refresh() }
    /**
     * Clearing active here means an action() call made while paused just runs its block without
     * feedback.
     */
    fun pause() { foreground = false; active = null; activeView = null; policy.pause(); stopSounds() }
    fun dispose() {
        pause(); disposed = true; pool?.release(); sessions.remove(activity)
    }
    private fun stopSounds() {
        streams.forEach { pool?.stop(it) }
        streams.clear()
    }
    fun refresh() { if (settings.load().uiVolume == 0 || !soundAllowed()) stopSounds() }
    private fun soundAllowed() = audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
        audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 &&
        audio.getStreamVolume(AudioManager.STREAM_SYSTEM) > 0

    fun begin(cardId: String? = null, source: UiFeedbackOrigin = origin ?: UiFeedbackOrigin.TOUCH) = policy.begin(source, cardId)
    fun cancel(op: UiFeedbackOperation?) = policy.cancel(op)
    fun reject() = policy.cancel(active)
    fun isClicking(view: View) = active != null && activeView === view

    /**
     * Works only inside an action() block; it returns null when none is running or the operation
     * is already reserved, so the first reservation wins.
     */
    fun reserveAction(event: UiFeedbackEvent, cardId: String?): UiFeedbackOperation? {
        val op = active ?: return null
        if (policy.isReserved(op)) return null
        if (op.cardId == null) op.cardId = cardId
        policy.reserve(op, event); return op
    }

    /**
     * The previous origin is restored in finally, so nested calls and exceptions leave the outer
     * value intact.
     */
    fun <T> from(source: UiFeedbackOrigin, block: () -> T): T {
        val old = origin; origin = source
        return try { block() } finally { origin = old }
    }

    fun action(view: View, fallback: UiFeedbackEvent = UiFeedbackEvent.CONFIRM, autoFeedback: Boolean = true, block: () -> Unit) {
        if (disposed || !foreground || !view.isEnabled) { block(); return }
        if (active != null) { block(); return } // Do not rebind the transaction to an inner view.
        // A view clicked without being pressed, as through an accessibility action, counts as
        // ACCESSIBILITY unless from() has set an origin.
        val source = origin ?: if (view.isPressed) UiFeedbackOrigin.TOUCH else UiFeedbackOrigin.ACCESSIBILITY
        val op = begin(source = source)
        active = op; activeView = view
        try {
            block()
            if (autoFeedback && !policy.isReserved(op)) emit(view, fallback, op)
        } catch (e: Throwable) {
            policy.cancel(op)
            throw e
        } finally {
            active = null; activeView = null
            // Only a reserved operation outlives the block; any other is cancelled here so it
            // cannot emit later.
            if (!policy.isReserved(op)) policy.cancel(op)
        }
    }

    fun inAction(view: View, event: UiFeedbackEvent, cardId: String? = null) {
        val op = active ?: return
        if (op.cardId == null) op.cardId = cardId
        emit(view, event, op)
    }

    fun user(view: View, event: UiFeedbackEvent, cardId: String? = null) {
        emit(view, event, active ?: begin(cardId))
    }

    fun reserveLaunch(cardId: String): UiFeedbackOperation? {
        val op = active ?: begin(cardId)
        if (op != null && op.cardId == null) op.cardId = cardId
        active?.let { policy.reserve(it, UiFeedbackEvent.SEAT) }; policy.reserve(op, UiFeedbackEvent.SEAT); return op
    }

    /**
     * Re-registers a transferred operation under its original id and reserves SEAT for it.
     */
    fun adopt(op: UiFeedbackOperation) = policy.begin(op.origin, op.cardId, op.id)?.also { policy.reserve(it, UiFeedbackEvent.SEAT) }
    fun withoutInsertion(view: View, op: UiFeedbackOperation?) { policy.withoutInsertion(op); emit(view, UiFeedbackEvent.CONFIRM, op) }

    fun emit(view: View, event: UiFeedbackEvent, op: UiFeedbackOperation?) {
        if (policy.node(op, event) == null) return
        val preferences = settings.load()
        // With touch exploration on, SELECT passes false as the sound permission, so only haptic
        // levels apply.
        val exploreStateOnly = event == UiFeedbackEvent.SELECT && accessibility.isTouchExplorationEnabled
        val levels = uiFeedbackLevels(event, preferences.uiVolume, preferences.vibrationEnabled,
            preferences.hapticStrength, soundAllowed() && !exploreStateOnly)
        if (levels.sound == 0f) stopSounds()
        val sample = sounds[uiFeedbackSoundFamily(event)] ?: 0
        val volume = uiFeedbackPlaybackGain(event, levels.sound)
        // A play() failure and a missing pool both yield 0, which is not tracked as a stream.
        val id = if (levels.sound > 0f && sample in loaded) {
            runCatching { pool?.play(sample, volume, volume, 1, 0, 1f) ?: 0 }.getOrDefault(0)
        } else 0
        if (id != 0) {
            streams += id
            // Keeps at most two tracked streams, matching setMaxStreams(2): adding c to [a, b]
            // stops a and leaves [b, c].
            while (streams.size > 2) pool?.stop(streams.removeFirst())
        }
        UiHaptics.perform(activity.window.decorView, levels.haptic)
    }

    companion object {
        private var launch: Pair<UiFeedbackOperation, Long>? = null
        /**
         * Stores a copy with the current uptime; a later transfer replaces it.
         */
        fun transfer(op: UiFeedbackOperation?) { launch = op?.copy()?.let { it to SystemClock.uptimeMillis() } }
        fun takeLaunch(activity: Activity, cardId: String): UiFeedbackOperation? {
            val value = launch; launch = null
            // The saved operation is single-use and matches only the same card within 20,000 ms of
            // uptime: saved at 1,000 and taken at 15,000 it passes, taken at 22,000 it is dropped.
            val op = value?.takeIf { (saved, at) ->
                saved.cardId == cardId && SystemClock.uptimeMillis() - at < 20_000L
            }?.first
            return op?.let { attach(activity).adopt(it) }
        }
        private val sessions = WeakHashMap<Activity, UiFeedback>()
        fun attach(activity: Activity) = sessions.getOrPut(activity) { UiFeedback(activity) }
        fun find(context: Context): UiFeedback? {
            var value: Context? = context
            // Unwraps ContextWrapper layers until an Activity is found; a context with no Activity
            // underneath yields null, and perform() then just runs the block.
            while (value is ContextWrapper) { if (value is Activity) return sessions[value]; value = value.baseContext }
            return null
        }
        fun perform(view: View, event: UiFeedbackEvent = UiFeedbackEvent.CONFIRM, block: () -> Unit) {
            val session = find(view.context)
            if (session != null) session.action(view, event, block = block) else block()
        }
        fun configure(view: View) {
            view.isSoundEffectsEnabled = false
            view.isHapticFeedbackEnabled = false
        }
        /**
         * Recursively disables the platform click sound and haptic on the view and all of its
         * descendants.
         */
        fun silenceNativeTree(view: View) {
            configure(view)
            val group = view as? ViewGroup ?: return
            for (index in 0 until group.childCount) silenceNativeTree(group.getChildAt(index))
        }
    }
}
