/*
 * Shows or hides its content child by animating this frame's layout height between its current
 * height and either the content's measured height or zero. Each resize takes a new generation
 * number. Retries and animation-end callbacks act only while their number is still current, so a
 * newer request or a detach overrides older ones. When an animation ends or is skipped, settle
 * restores wrap-content height and sets visibility from expanded.
 */
package com.melravia.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout

/** Expands and collapses its content by animating its own height. */
internal class PocketDisclosureLayout(
    context: Context,
    initiallyExpanded: Boolean = true,
) : FrameLayout(context) {
    var expanded = initiallyExpanded
        private set
    var collapseAnchor: View? = null
    private var motion: ValueAnimator? = null
    private var generation = 0
    private var waiting: Runnable? = null

    init {
        clipChildren = true
        clipToPadding = true
        visibility = if (expanded) VISIBLE else GONE
    }

    fun replaceContent(content: View, animated: Boolean = true) {
        val start = if (visibility == VISIBLE) height else 0
        removeAllViews()
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        resize(start, animated)
    }

    fun setExpanded(value: Boolean, animated: Boolean = true) {
        if (expanded == value) return
        val start = if (visibility == VISIBLE) height else 0
        expanded = value
        // Focus moves out before descendants are blocked, so a collapsed panel holds no focused
        // child; collapsing also hides the subtree from accessibility.
        if (!value && hasFocus()) collapseAnchor?.requestFocus()
        descendantFocusability = if (value) {
            FOCUS_AFTER_DESCENDANTS
        } else {
            FOCUS_BLOCK_DESCENDANTS
        }
        importantForAccessibility = if (value) {
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        resize(start, animated)
    }

    private fun resize(start: Int, animated: Boolean) {
        // The ticket is bumped before cancelling, so the cancelled animator's onAnimationEnd sees
        // a stale ticket and does not settle.
        val ticket = ++generation
        // Only the newest resize may settle the layout when its animation ends.
        motion?.cancel()
        motion = null
        waiting?.let(::removeCallbacks)
        waiting = null
        // Without a window, or with animators disabled system-wide, the final state is applied at
        // once.
        if (!animated || !isAttachedToWindow || !ValueAnimator.areAnimatorsEnabled()) {
            settle()
            return
        }
        visibility = VISIBLE
        // Pinning the height at start makes the animation begin from the current size.
        layoutParams = layoutParams.apply { height = start.coerceAtLeast(0) }
        // Not laid out yet: retry on the next animation frame.
        if (width <= 0) {
            val retry = Runnable {
                waiting = null
                if (ticket == generation) resize(start, animated)
            }
            postOnAnimation(retry)
            waiting = retry
            return
        }
        val child = getChildAt(0)
        // Measuring at the inner width with unlimited height gives the expanded target height.
        child?.measure(
            MeasureSpec.makeMeasureSpec((width - paddingLeft - paddingRight).coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val end = if (expanded) (child?.measuredHeight ?: 0) + paddingTop + paddingBottom else 0
        if (end == start) {
            settle()
            return
        }
        val animator = ValueAnimator.ofInt(start, end).apply {
            duration = 180
            interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
            addUpdateListener {
                layoutParams = layoutParams.apply { height = it.animatedValue as Int }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (ticket == generation) {
                        motion = null
                        settle()
                    }
                }
            })
        }
        animator.start()
        motion = animator
    }

    private fun settle() {
        visibility = if (expanded) VISIBLE else GONE
        layoutParams?.let {
            it.height = LayoutParams.WRAP_CONTENT
            layoutParams = it
        }
    }

    /**
     * While collapsed, including during the collapse animation, every touch is intercepted so the
     * content cannot be pressed.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        !expanded || super.onInterceptTouchEvent(event)

    override fun onDetachedFromWindow() {
        // Advancing generation makes any pending end callback or retry ignore itself, leaving the
        // view in its settled state.
        generation++
        motion?.cancel()
        motion = null
        waiting?.let(::removeCallbacks)
        waiting = null
        settle()
        super.onDetachedFromWindow()
    }
}
