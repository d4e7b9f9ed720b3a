package com.galravio.dewey.ui.tour

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

import com.galravio.dewey.AppModel
import kotlin.math.max

/**
 * Runs the in-app coachmark tour. Screens report where their tagged parts are
 * ([frames]) and raise [flags]; a tour is a list of [Step]s, each naming the
 * part it talks about.
 */
object Coach {
    /** Bounds of tagged elements, by key. */
    val frames = mutableStateMapOf<String, Rect>()

    /** Confirmations a step may wait on. A screen raises one by calling [note]. */
    val flags = mutableStateListOf<String>()

    enum class Hint { TAP, NONE }

    /** A step whose button is null is not advanced by [next]. */
    data class Step(
        val id: String? = null,
        val text: String,
        val hint: Hint = Hint.TAP,
        val next: String? = null,
        val complete: ((AppModel) -> Boolean)? = null,
        /** The target may sit out of view in a list: an unseen target then is not lost. */
        val scroll: Boolean = false,
        /** The action happens away from the target (a hold menu, the back arrow), so nothing is dimmed. */
        val grip: Boolean = false,
        /** The tab [recover] jumps to; a step without one cannot be recovered. */
        val tab: Int? = null,
        /** How many steps [recover] goes back. */
        val window: Int = 0,
    )

    var steps by mutableStateOf<List<Step>>(emptyList()); private set
    var index by mutableIntStateOf(0); private set
    var running by mutableStateOf(false); private set

    /** Bumped each time [recover] asks for a switch to [jumpTab]; back to 0 when a tour finishes. */
    var jump by mutableIntStateOf(0); private set

    /** Cleared when a tour starts or finishes. */
    var cheering by mutableStateOf(false)

    /** Set when the current step has lost its thread; cleared on [move], [recover], [start] and [finish]. */
    var lost by mutableStateOf(false)

    /** The current step, or null when no tour is running. */
    val step: Step? get() = steps.getOrNull(index)?.takeIf { running }

    /** The tab the last [recover] asked for. */
    var jumpTab = 0; private set

    /** Called once when the tour finishes. */
    private var onFinish: (() -> Unit)? = null

    /** Whether the element tagged [key] has been laid out with a non-empty size. */
    fun seen(key: String): Boolean {
        val r = frames[key] ?: return false
        // A zero-width or zero-height frame counts as not laid out.
        return r.width > 0f && r.height > 0f
    }

    fun start(steps: List<Step>, from: Int = 0, onFinish: () -> Unit) {
        this.steps = steps
        this.onFinish = onFinish
        // Throws when steps is empty, since the range 0..-1 is empty; otherwise clamps, e.g. from
        // 9 with 4 steps starts at 3.
        index = from.coerceIn(0, steps.lastIndex)
        cheering = false
        lost = false
        flags.clear()
        running = true
    }

    /**
     * Ignored outside a tour; a flag is held only once.
     */
    fun note(flag: String) { if (running && flag !in flags) flags.add(flag) }

    /** Moves on only when the current step has a button. */
    fun next() {
        if (step?.next == null) return
        move()
    }

    /** Advances to the following step, finishing after the last one. */
    fun move() {
        index++
        lost = false
        // Stepping past the last step ends the tour; step then reads null.
        if (index >= steps.size) finish()
    }

    /**
     * Steps back by the current step's [Step.window], clears the flags and asks
     * for a jump to the step's tab. Does nothing for a step without a tab.
     */
    fun recover() {
        val s = step ?: return
        val tab = s.tab ?: return
        // Clamped at the first step, e.g. index 1 with rewind 3 goes to 0.
        index = max(0, index - s.window)
        flags.clear()
        lost = false
        // Set before the bump, so whoever reacts to jump reads the new tab.
        jumpTab = tab
        jump++
    }

    fun finish() {
        // Makes finish idempotent, so onFinish runs at most once per start.
        if (!running) return
        running = false
        jump = 0
        frames.clear()
        flags.clear()
        lost = false
        cheering = false
        // Cleared before the call, so a callback that starts a new tour keeps its new onFinish.
        val f = onFinish
        onFinish = null
        f?.invoke()
    }
}

/** Tags this element for the tour: its bounds stay in [Coach.frames] under [key] while it is shown. */
fun Modifier.coachTarget(key: String): Modifier = composed {
    DisposableEffect(key) { onDispose { Coach.frames.remove(key) } }
    onGloballyPositioned { Coach.frames[key] = it.boundsInWindow() }
}

