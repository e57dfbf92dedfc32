/*
 * Picks the face shown on a cover card from drag, landing and idle state, polled through moment on
 * each frame. The expected call order is down, then move while the finger drags, then release or
 * endDrag, then landed when the card settles. The fast flag is set during move and again by
 * release, and landed reads it to choose a wink. After a landing, a scripted face sequence runs
 * for 930 ms. Otherwise the card loops an idle cycle of glances and a blink every 5500 ms.
 */
package com.melravia.app

import kotlin.math.abs
import kotlin.random.Random

@Suppress("LongMethod")
class MimiGesture(private val random: Random = Random.Default) {
    private var landingId: String? = null
    /**
     * -1 means nothing has landed yet, so the first landing is never quiet.
     */
    private var landingTime = -1L
    private var landing: Landing? = null
    /**
     * Bag of ordinary landings, refilled with two SMILE, one FOCUS and one SURPRISE when empty.
     */
    private val upcoming = mutableListOf<Landing>()
    private var previous: Landing? = null
    /**
     * Non-null only while a drag is active; moment checks it first.
     */
    private var followingId: String? = null
    private var pressTime = 0L
    private var fast = false
    private var intentional = CoverMoment()

    fun down(id: String, now: Long) {
        followingId = id
        pressTime = now
        fast = false
        intentional = CoverMoment()
        landingId = null
    }

    fun move(progress: Float, velocity: Float, now: Long) {
        followingId ?: return
        // Latches: once speed reaches 1.65, fast stays true until the next down.
        fast = fast || abs(velocity) >= 1.65f
        // Fast drags, progress under .045 and the first 65 ms all show a neutral face.
        if (fast || abs(progress) < .045f || now - pressTime < 65) {
            intentional = CoverMoment()
            return
        }
        // Speeds within ±.12 keep the current face, so a pause in a left drag stays FOLLOW_LEFT.
        val face = when {
            velocity > .12f -> Face.FOLLOW_LEFT
            velocity < -.12f -> Face.FOLLOW_RIGHT
            else -> intentional.face
        }
        intentional = CoverMoment(face)
    }

    fun endDrag() {
        followingId = null
        intentional = CoverMoment()
    }

    fun release(distance: Float, now: Long) {
        // Clamped to 1 ms to avoid dividing by zero. For example, .2 over 80 ms is 2.5 per second,
        // which counts as fast.
        val seconds = (now - pressTime).coerceAtLeast(1L) / 1000f
        fast = abs(distance) >= .16f && abs(distance) / seconds >= 2.2f
        endDrag()
    }

    fun landed(id: String, now: Long) {
        endDrag()
        // A landing within 900 ms of the last one is QUIET, which takes precedence over WINK.
        val quiet = landingTime >= 0 && now - landingTime < 900
        // Ordinary landings are picked lazily on the first frame.
        landing = if (quiet) Landing.QUIET else if (fast) Landing.WINK else null
        landingId = id
        landingTime = now
    }

    private fun nextOrdinary(): Landing {
        if (upcoming.isEmpty()) upcoming += listOf(Landing.SMILE, Landing.SMILE, Landing.FOCUS, Landing.SURPRISE)
        // Skips the previous pick unless it is all that remains; for example, a bag holding only
        // SMILE after SMILE repeats it.
        val next = upcoming.filter { it != previous }.ifEmpty { upcoming }.random(random).also { upcoming.remove(it) }
        previous = next
        return next
    }

    private fun landingFrame(age: Long): Face {
        // The ordinary pick is cached in landing, so later frames keep the same script.
        return when (val current = landing ?: nextOrdinary().also { landing = it }) {
            Landing.WINK -> when (age) {
                in 120..219 -> Face.PLAYFUL_OPEN
                in 220..299 -> Face.PLAYFUL_HALF
                in 300..539 -> Face.WINK
                in 540..659 -> Face.PLAYFUL_HALF
                in 660..809 -> Face.PLAYFUL_OPEN
                else -> Face.REST
            }
            Landing.SMILE -> when (age) {
                in 140..239 -> Face.HALF
                in 240..719 -> Face.HAPPY
                in 720..819 -> Face.HALF
                else -> Face.REST
            }
            Landing.FOCUS -> when (age) {
                in 150..309 -> Face.FOCUS
                in 310..699 -> Face.FOCUS_GLANCE
                in 700..849 -> Face.FOCUS
                else -> Face.REST
            }
            Landing.SURPRISE -> when (age) {
                in 160..669 -> Face.SURPRISE
                in 670..789 -> Face.SURPRISE_BLINK
                else -> Face.REST
            }
            Landing.QUIET -> Face.REST
        }
    }

    fun moment(id: String, now: Long, animated: Boolean, focused: Boolean): CoverMoment {
        if (!animated) return CoverMoment()
        // While dragging, only the dragged card gets the tracked face and every other card gets a
        // neutral one.
        followingId?.let { return if (id == it) intentional else CoverMoment() }
        if (!focused) return CoverMoment()
        // Cards that did not just land share the raw clock as their idle age.
        val age = if (landingId == id) now - landingTime else now
        // 930 is past every script's last range, 849, so each script ends on REST.
        if (landingId == id && age < 930) return CoverMoment(landingFrame(age))
        // For example, age 1850 is CLOSED, inside a blink that runs HALF 1720–1799, CLOSED
        // 1800–1939, HALF 1940–2039.
        val phase = age % 5500
        return CoverMoment(
            when (phase) {
                in 650..1249 -> Face.IDLE_RIGHT
                in 1720..1799, in 1940..2039 -> Face.HALF
                in 1800..1939 -> Face.CLOSED
                in 2700..3299 -> Face.IDLE_LEFT
                else -> Face.REST
            },
        )
    }

    private enum class Landing { SMILE, FOCUS, SURPRISE, WINK, QUIET }
}
