/*
 * Simulates a pet character as a clock-driven state machine that a renderer samples through pose()
 * and the face properties. Taps and shakes become intents, merged into one pending request that is
 * routed to an action once the current chain of segments ends. Each action is a queue of timed
 * segments, led by bridge segments found by a breadth-first search over supports. advance() moves
 * the clock and calls finish() at each segment boundary, which starts the next queued segment,
 * settles into a sit, loaf or sleep phase, or picks an idle action. Every random choice goes
 * through the seeded Random, so one seed and one call sequence replay the same behaviour.
 */
package com.melravia.app

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

// Pure Kotlin interaction model: poses, faces and queued animation segments.
class MimiInteractionModel(seed: Int = Random.nextInt()) {
    /**
     * Each support is a resting posture; bridge() defines which pairs connect directly and
     * neutral() gives each one's resting clip and progress.
     */
    enum class Support { A_SIT, A_LOAF, B_SIT, B_LOAF }
    data class Pose(val clip: String, val progress: Double, val drop: Double = 0.0, val gaze: Double = 0.0)
    /**
     * A segment plays clip from progress from to to over ms, optionally through smootherstep,
     * interpolating drop too; end replaces support when it finishes (null keeps it), and main
     * marks an action segment that counts toward lastAction and completed.
     */
    data class Segment(
        val name: String,
        val clip: String,
        val from: Double,
        val to: Double,
        val ms: Long,
        val end: Support?,
        val main: Boolean = false,
        val ease: Boolean = false,
        val dropFrom: Double = 0.0,
        val dropTo: Double = 0.0
    )

    /**
     * Declaration order is priority: merge() keeps the higher ordinal, so SHAKE outranks FAST,
     * which outranks SINGLE.
     */
    enum class Intent { SINGLE, FAST, SHAKE }
    private val random = Random(seed)
    private val queue = ArrayDeque<Segment>()
    private var current: Segment? = null
    var elapsed = 0L
        private set
    /**
     * Length of the current segment or idle pause; elapsed counts up to it.
     */
    private var duration = idle(3500, 5000)
    var support = Support.A_SIT
        private set
    var phase = "sit"
        private set
    var face = "idle"
        private set
    var oldFace = "idle"
        private set
    /**
     * Starts far in the past so faceBlend is already 1 before any face change.
     */
    private var faceAt = -1000L
    var time = 0L
        private set
    var pending: Intent? = null
        private set
    private var tourNext: Pair<String, String>? = null
    var lastIntent: Intent? = null
        private set
    private var taps = ArrayDeque<Long>()
    /**
     * The far-past start keeps the 1800 ms fast-tap cooldown and the 700 ms gaze pulse from
     * applying at time zero.
     */
    private var lastFast = -10000L
    private var attentionAt = -10000L
    var accepted = 0
        private set
    var completed = 0
        private set
    var fastCount = 0
        private set
    var shakeCount = 0
        private set
    var lastAction = ""
        private set
    val history = mutableListOf("sit")
    val actionHistory = mutableListOf<String>()
    /**
     * Keyed by the joined option list, so each distinct option set remembers its own last pick.
     */
    private val previousChoice = mutableMapOf<String, String>()

    val faceAge: Long get() = time - faceAt
    /**
     * Crossfade weight for oldFace to face over 220 ms; 110 ms after a change it is 0.5.
     */
    val faceBlend: Double get() = (faceAge / 220.0).coerceIn(0.0, 1.0)
    val primaryActive: Boolean get() = current?.main == true
    val segmentDuration: Long get() = duration
    val isStable: Boolean get() = current == null && queue.isEmpty()

    companion object {
        val adopted = listOf("breathe", "tilt", "rise", "stretch", "lookback", "v2-hello", "v2-stretch", "v2-settle")
        val expressions = listOf("idle", "happy", "curious", "surprise", "playful", "focus", "sleep", "oops")
    }

    private fun idle(a: Int, b: Int) = random.nextInt(a, b).toLong()
    /**
     * Smootherstep 6t^5-15t^4+10t^3 on the clamped input: 0 to 0, 0.5 to 0.5, 1 to 1, flat at both
     * ends.
     */
    private fun ease(p: Double): Double { val t=p.coerceIn(0.0,1.0); return t*t*t*(t*(6*t-15)+10) }
    private fun remember(s: String) { history += s; if (history.size > 300) history.removeAt(0) }
    /**
     * Keeps the stronger intent: pending FAST plus SINGLE stays FAST, pending SINGLE plus SHAKE
     * becomes SHAKE.
     */
    private fun merge(a: Intent?, b: Intent): Intent = a?.takeIf { it.ordinal > b.ordinal } ?: b

    // The previous pick for the same option set gets a lower weight so it repeats less often.
    private fun choose(vararg options: String): String {
        val key = options.joinToString("|")
        // Each option appears four times, the previous pick once; with three options and "tilt"
        // last, the bag holds 9 entries and "tilt" has a 1/9 chance.
        val bag = options.flatMap { value -> List(if (value == previousChoice[key]) 1 else 4) { value } }
        val next = bag[random.nextInt(bag.size)]
        previousChoice[key] = next
        return next
    }

    private fun setFace(f: String) { if (f != face) { oldFace = face; face = f; faceAt = time } }

    fun tap() {
        attentionAt = time
        taps.addLast(time)
        // Only taps from the last 900 ms count toward a triple.
        while (taps.isNotEmpty() && time - taps.first() > 900) taps.removeFirst()
        // Taps at 0, 300 and 600 ms give FAST at the third; the first two each requested SINGLE,
        // which FAST then overrides.
        if (taps.size >= 3) {
            if (time - lastFast >= 1800) {
                lastFast = time
                fastCount += 1
                request(Intent.FAST)
            }
            taps.clear()
        } else if (time - lastFast >= 1800) {
            request(Intent.SINGLE)
        }
    }

    fun shake() { attentionAt = time; shakeCount += 1; request(Intent.SHAKE) }

    private fun request(i: Intent) {
        pending = merge(pending, i)
        // When busy, the intent only waits in pending until finish() routes it; when stable, a
        // short wake or anticipate segment plays first.
        if (isStable) {
            if (phase == "sleep") {
                val n = neutral(support)
                start(Segment("wake", n.clip, n.progress, n.progress, 550, support, ease = true, dropFrom = 0.8))
            } else {
                val x = pose()
                // A breath past halfway runs on to 1.0 rather than rewinding; the value becomes
                // the segment's end progress.
                val from = if (x.clip == "breathe" && x.progress > 0.5) 1.0 else neutral(support).progress
                start(Segment("anticipate", x.clip, x.progress, from, 360, support, ease = true))
            }
        }
    }

    private fun neutral(s: Support) = when (s) {
        Support.A_SIT -> Pose("breathe", 0.0)
        Support.A_LOAF -> Pose("rise", 0.0)
        Support.B_SIT -> Pose("v2-hello", 0.0)
        Support.B_LOAF -> Pose("v2-settle", 1.0)
    }
    private fun start(s: Segment) { current = s; phase = s.name; elapsed = 0; duration = s.ms
        remember(phase)
        if (s.main) { lastAction = s.name.removePrefix("act:"); if (actionHistory.lastOrNull() != lastAction) actionHistory += lastAction } }
    /**
     * Idle pauses last 3000-4999 ms, or 7000-9999 ms when sleeping.
     */
    private fun stable(sleep: Boolean = false) { current = null; elapsed = 0; phase = if (sleep) "sleep" else if (support in listOf(Support.A_SIT, Support.B_SIT)) "sit" else "loaf"; duration = idle(if (sleep) 7000 else 3000, if (sleep) 10000 else 5000); remember(phase) }
    private fun append(s: Segment) = queue.addLast(s)

    /**
     * Direct links are A_SIT-B_SIT, A_LOAF-B_LOAF and A_LOAF-A_SIT; from B_LOAF to B_SIT the route
     * runs through A_LOAF and A_SIT.
     */
    private fun bridge(s: Support, t: Support): Segment? = when (s to t) {
        Support.A_SIT to Support.B_SIT -> Segment("bridge:sit", "bridgeSit", 0.0, 1.0, 500, t, ease = true)
        Support.B_SIT to Support.A_SIT -> Segment("bridge:sit", "bridgeSit", 1.0, 0.0, 500, t, ease = true)
        Support.A_LOAF to Support.B_LOAF -> Segment("bridge:loaf", "bridgeLoaf", 0.0, 1.0, 500, t, ease = true)
        Support.B_LOAF to Support.A_LOAF -> Segment("bridge:loaf", "bridgeLoaf", 1.0, 0.0, 500, t, ease = true)
        Support.A_LOAF to Support.A_SIT -> Segment("move:rise", "rise", 20 / 320.0, 220 / 320.0, 1350, t)
        Support.A_SIT to Support.A_LOAF -> Segment("move:lower", "rise", 220 / 320.0, 20 / 320.0, 1500, t)
        else -> null
    }

    // Breadth-first search for the shortest chain of bridges to the target support.
    private fun navigation(target: Support) {
        // This local queue holds candidate paths and shadows the segment queue, which append()
        // still uses.
        val queue = ArrayDeque<List<Support>>()
        queue.addLast(listOf(support))
        var path: List<Support>? = null
        while (queue.isNotEmpty()) {
            val p = queue.removeFirst()
            if (p.last() == target) { path = p; break }
            // Skipping supports already on the path prevents cycles; the first path to reach the
            // target is a shortest one, and when support already equals target nothing is
            // appended.
            for (next in Support.values()) if (next !in p && bridge(p.last(), next) != null) queue.addLast(p + next)
        }
        // All four supports are linked, so a path always exists.
        val found = requireNotNull(path)
        for (i in 1 until found.size) append(requireNotNull(bridge(found[i - 1], found[i])))
    }

    private fun route() {
        val requested = pending ?: return
        pending = null; lastIntent = requested; accepted++
        val restOptions = if (support in listOf(Support.A_SIT, Support.B_SIT)) listOf("tilt", "lookback", "v2-hello") else listOf("stretch", "lookback", "v2-hello")
        val restId = when (requested) {
            Intent.SINGLE -> choose(*restOptions.toTypedArray())
            Intent.FAST -> choose("v2-hello", "v2-stretch", "lookback")
            Intent.SHAKE -> choose("lookback", "v2-settle", "tilt")
        }
        val expression = when (requested) {
            Intent.SINGLE -> choose("idle", "happy", "curious", "playful")
            Intent.FAST -> choose("happy", "playful", "focus")
            Intent.SHAKE -> choose("surprise", "oops", "focus")
        }
        beginAction(restId, expression)
    }

    private fun beginAction(id: String, expression: String) {
        // Only reachable right after stable(), or from a wake or anticipate phase.
        check(isStable || phase in listOf("anticipate", "wake"))
        // Clearing first drops any leftover segments, so the bridges and then the action segments
        // follow the current support.
        queue.clear(); setFace(expression); navigation(actionTarget(id))
        fun act(name: String, clip: String, f: Double, t: Double, ms: Long, end: Support?) = append(Segment("act:$name", clip, f, t, ms, end, main = true))
        when (id) {
            "tilt" -> act(id, id, 0.05555555555555556, 0.8055555555555555, 1700, Support.A_SIT)
            "rise" -> act(id, id, 20/320.0, 220/320.0, 1350, Support.A_SIT)
            "stretch" -> act(id, id, 0.047619047619047616, 0.8452380952380951, 2300, Support.A_LOAF)
            "lookback" -> { act(id,id,0.0,1.0,1450,null); act(id,id,1.0,0.0,1250,Support.A_SIT) }
            "breathe" -> act(id, id, 0.0, 1.0, 3200, Support.A_SIT)
            "v2-hello" -> act(id, id, 0.07954545454545453, 0.9204545454545453, 2050, Support.B_SIT)
            "v2-stretch" -> act(id, id, 0.07291666666666667, 0.9270833333333334, 2400, Support.B_SIT)
            "v2-settle" -> act(id, id, 37/444.0, 0.7738095238095237, 2050, Support.B_LOAF)
            else -> error("Unknown adopted action $id")
        }
        // Starts the first bridge, or the action itself if no bridge was needed.
        start(queue.removeFirst())
    }

    private fun actionTarget(id: String) = when (id) {
        "rise", "stretch" -> Support.A_LOAF
        "v2-hello", "v2-stretch" -> Support.B_SIT
        "v2-settle" -> Support.B_SIT
        else -> Support.A_SIT
    }

    fun reviewAction(id: String, expression: String) {
        check(isStable && phase != "sleep")
        val x = pose(); val n = neutral(support)
        // Mid-breath in A_SIT, snaps to the nearer end in 260 ms and defers the action through
        // tourNext.
        if (x.clip == "breathe" && x.progress != n.progress) {
            append(Segment("anchor:tour", x.clip, x.progress, if (x.progress < 0.5) 0.0 else 1.0, 260, support, ease = true))
            tourNext = id to expression; start(queue.removeFirst()); return
        }
        beginAction(id, expression)
    }

    fun advance(ms: Long) {
        require(ms >= 0)
        var left = ms
        // Steps never cross a boundary: with 360 ms left, advance(500) finishes at 360, then
        // spends the remaining 140 ms in the next segment.
        while (left > 0) { val step = minOf(left, duration - elapsed); elapsed += step; time += step; left -= step; if (elapsed >= duration) finish() }
    }

    private fun finish() {
        val done = current
        if (done != null) {
            // Support changes before the next queued segment starts, so later bridges and poses
            // see the new posture.
            done.end?.let { support = it }
            if (queue.isNotEmpty()) { start(queue.removeFirst()); return }
            if (done.main) completed++
            if (done.name == "close") { stable(true); pending?.let { request(it) } } else {
                // A deferred action from the anchor segment runs before any pending intent, which
                // waits until that action ends.
                tourNext?.let { next -> tourNext = null; stable(); beginAction(next.first, next.second); return }
                stable(); if (pending != null) route()
            }
            return
        }
        // An idle pause ended: sleep wakes up, and positional arguments here mean main false, ease
        // true and dropFrom 0.8.
        if (phase == "sleep") { setFace("idle"); val n = neutral(support); start(Segment("wake", n.clip, n.progress, n.progress, 550, support, false, true, 0.8)) }
        else if (support in listOf(Support.A_LOAF, Support.B_LOAF) && random.nextInt(3) != 0) { setFace("sleep"); val n = neutral(support); start(Segment("close", n.clip, n.progress, n.progress, 750, support, ease = true, dropTo = 0.8)) }
        else reviewAction(
            if (support in listOf(Support.A_LOAF, Support.B_LOAF)) choose("stretch", "rise") else choose("tilt", "lookback", "v2-hello", "v2-stretch", "v2-settle"),
            choose("idle", "happy", "curious", "playful", "focus", "oops")
        )
    }

    fun pose(): Pose {
        val seg = current
        val base = if (seg != null) {
            val p = (elapsed.toDouble() / seg.ms).let { if (seg.ease) ease(it) else it }
            Pose(seg.clip, seg.from + (seg.to - seg.from) * p, seg.dropFrom + (seg.dropTo - seg.dropFrom) * p)
        } else neutral(support).let { if (phase == "sleep") it.copy(drop = 0.8) else if (support == Support.A_SIT) it.copy(progress = (elapsed % 3600)/3600.0) else it }
        // A 700 ms gaze pulse after a tap or shake, peaking at 0.4 at 350 ms.
        val attention = (time - attentionAt).let { if (it in 0..700) sin(it * PI / 700.0) * 0.4 else 0.0 }
        return base.copy(gaze = attention)
    }
}
