/*
 * Checks Coach's stepping and recovery, which keep their state in Coach between calls. next
 * advances only steps that have a button, and move advances steps waiting on an action. Each test
 * calls finish so that no run carries into the next test.
 */
package com.galravio.dewey.ui.tour

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoachTest {
    private val steps = listOf(
        Coach.Step(text = "intro", next = "Go"),
        Coach.Step(id = "a", text = "tap a", tab = 1),
        Coach.Step(id = "b", text = "tap b", tab = 3, window = 5),
        Coach.Step(text = "end", next = "Finish"),
    )

    @Test fun onlyButtonStepsMoveOnNextAndThePastLastStepFinishesOnce() {
        var finished = 0
        Coach.start(steps) { finished++ }
        Coach.next(); assertEquals(1, Coach.index)
        Coach.next(); assertEquals(1, Coach.index) // a step waiting on its action ignores next
        // The two moves pass action steps a and b, and next on the final button step goes past the
        // end.
        Coach.move(); Coach.move(); Coach.next()
        assertNull(Coach.step); assertFalse(Coach.running)
        Coach.finish()
        assertEquals(1, finished)
    }

    @Test fun recoverRewindsByWindowClampedAndJumpsToTheStepsTab() {
        Coach.start(steps, from = 2) {}
        Coach.note("whatif"); Coach.lost = true
        val jump = Coach.jump
        // From index 2 with window 5, 2 − 5 = −3, which clamps to 0; jumpTab takes tab 3 from step
        // b, the step that was lost.
        Coach.recover()
        assertEquals(0, Coach.index)
        assertEquals(3, Coach.jumpTab); assertEquals(jump + 1, Coach.jump)
        assertTrue(Coach.flags.isEmpty()); assertFalse(Coach.lost)
        Coach.recover() // the intro has no tab: nothing happens
        assertEquals(0, Coach.index); assertEquals(jump + 1, Coach.jump)
        Coach.finish()
    }
}
