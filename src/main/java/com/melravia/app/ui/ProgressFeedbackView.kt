/*
 * Shows one transient feedback toast at a time through a toast window, for notices, save and load
 * results, and undone loads. Every show call goes through present. It first dismisses whatever is
 * showing, then builds a message whose optional second line is a smaller, secondary-coloured
 * saved-time caption. It shows the undo button only for loads, fades the toast in and schedules an
 * expiry. A generation counter, bumped by every dismiss, lets stale expiry runnables and fade end
 * actions see that their toast was replaced and do nothing. Losing window visibility or being
 * detached also dismisses the toast.
 */
package com.melravia.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import com.melravia.app.AppSettingsStore
import com.melravia.app.R
import com.melravia.app.SaveExperiencePolicy
import com.melravia.app.UiFeedback
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText
import com.melravia.app.UiTheme

/**
 * One presented feedback layer: a transient toast with an optional undo action and a 72 dp face.
 */
class ProgressFeedbackView(context: Context, private val undo: () -> Unit) : FrameLayout(context) {
    private val theme = AppSettingsStore(context).load().uiTheme
    /**
     * Dark when the setting is DARK, or when it is SYSTEM and the configuration's night bits say
     * night mode; it is read once at construction.
     */
    private val dark = theme == UiTheme.DARK || (theme == UiTheme.SYSTEM && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
    private val ui = PocketUiControls(context, UiPalette.forGlass(dark))
    private val toast = PocketToastContent(ui)
    private val message = toast.message.apply { tag = "progress.feedback.text" }
    private val undoButton = toast.action.apply { tag = "progress.feedback.undo"; setOnClickListener { UiFeedback.perform(it) { undo() } } }
    /**
     * Created on first use, which is the first dismiss, because present always starts with one;
     * the window's callback routes its own closing back through dismiss.
     */
    private val toastWindow: PocketToastWindow by lazy { PocketToastWindow(ui, toast) { dismiss() } }
    val faceHeight = ui.dp(72)
    private var expiry: Runnable? = null
    /**
     * Bumped by each dismiss; present captures it so delayed callbacks can tell whether their
     * toast is still current.
     */
    private var generation = 0

    init {
        tag = "progress.feedback"; visibility = GONE
        toast.minimumHeight = faceHeight
    }

    val presentedView: View get() = toast

    /**
     * Cancels the pending expiry and any fade, and restores full alpha so the next show starts
     * opaque.
     */
    fun dismiss() {
        generation++
        expiry?.let(::removeCallbacks)
        expiry = null
        toast.animate().cancel()
        toast.alpha = 1f
        toastWindow.dismiss()
        visibility = GONE
    }

    /**
     * The WARNING tone makes the timeout depend on the text via FeedbackPresentationPolicy; the
     * other three show calls use the default SUCCESS tone.
     */
    fun showNotice(text: String, language: UiLanguage) = present(text, savedAt = null, reading = false, language, FeedbackTone.WARNING)
    fun showSaved(slot: Int, time: Long, language: UiLanguage) = present(UiResourceText.get(R.string.ui_saved_to_value, language, SaveExperiencePolicy.label(slot, language)), time, reading = false, language)
    fun showRead(slot: Int?, time: Long, language: UiLanguage) = present(UiResourceText.get(R.string.ui_loaded_value, language, SaveExperiencePolicy.label(slot, language)), time, reading = true, language)
    fun showUndo(language: UiLanguage) = present(UiResourceText.get(R.string.ui_load_undone, language), savedAt = null, reading = false, language)

    private fun present(title: String, savedAt: Long?, reading: Boolean, language: UiLanguage, tone: FeedbackTone = FeedbackTone.SUCCESS) {
        dismiss()
        // Nothing is shown while detached or in an invisible window, but the generation was still
        // bumped above, so any older expiry stays void.
        if (!isAttachedToWindow || windowVisibility != VISIBLE) return
        val currentGeneration = generation
        toast.tone(tone)
        // With savedAt set the text becomes title, newline, saved-time line; for title "A" the
        // newline is at index 1, so the caption spans from 2 to the end.
        val rendered = buildString { append(title); if (savedAt != null) append('\n').append(UiResourceText.get(R.string.ui_saved_value, language, SaveExperiencePolicy.time(savedAt))) }
        message.text = SpannableString(rendered).apply {
            // indexOf returns -1 when there is no newline, making start 0, so the caption spans
            // are skipped.
            val start = rendered.indexOf('\n') + 1
            if (start > 0) {
                // The ratio of caption to label size shrinks the second line to caption size
                // relative to the message text.
                setSpan(RelativeSizeSpan(UiTextRole.CAPTION.sp / UiTextRole.LABEL.sp), start, rendered.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(ui.colors.secondary), start, rendered.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        undoButton.text = UiResourceText.get(R.string.ui_undo, language)
        undoButton.contentDescription = UiResourceText.get(R.string.ui_undo_load, language)
        undoButton.visibility = if (reading) VISIBLE else GONE
        visibility = VISIBLE
        message.contentDescription = rendered
        toastWindow.show(this)
        // ValueAnimator.areAnimatorsEnabled is false when the system animator duration scale is
        // zero; the toast then appears fully opaque with no fade.
        val reduceMotion = !ValueAnimator.areAnimatorsEnabled(); toast.alpha = if (reduceMotion) 1f else 0f
        if (!reduceMotion) toast.animate().alpha(1f).setDuration(160).start()
        // Loads stay 4000 ms so undo can be reached, warnings take a text-dependent duration, and
        // everything else stays 3000 ms.
        val timeout = if (reading) 4_000 else if (tone == FeedbackTone.WARNING) FeedbackPresentationPolicy.duration(title).toInt() else 3_000
        // On Android 10 and later the accessibility manager may lengthen the timeout to the user's
        // preference; the flags declare that the toast holds both text and controls.
        val effectiveTimeout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.getSystemService(AccessibilityManager::class.java)!!.getRecommendedTimeoutMillis(timeout, AccessibilityManager.FLAG_CONTENT_TEXT or AccessibilityManager.FLAG_CONTENT_CONTROLS) else timeout
        // Generation is checked when the delay ends and again when the 120 ms fade ends, because a
        // new present may start during the fade.
        val expire = Runnable { if (currentGeneration == generation) if (reduceMotion) dismiss() else toast.animate().alpha(0f).setDuration(120).withEndAction { if (currentGeneration == generation) dismiss() }.start() }
        expiry = expire
        // Posted on this view so that removeCallbacks in dismiss cancels it.
        postDelayed(expire, effectiveTimeout.toLong())
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) dismiss()
    }

    override fun onDetachedFromWindow() {
        dismiss()
        super.onDetachedFromWindow()
    }
}
