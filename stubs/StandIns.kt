// Harness over the stand-ins (stands in for nothing itself): starts the school-site and neo-plan
// stand-ins, signs in, and runs suspend code on (or waits for a condition by pumping) Robolectric's paused main looper.
package com.galravio.dewey.stubs

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

object StandIns {
    /** Starts (once) and resets the school-site and neo-plan stand-ins; sets dewey.school and dewey.neoplan. */
    fun start() {
        SchoolSite.start(); SchoolSite.reset()
        NeoPlanServer.start(); NeoPlanServer.reset()
    }

    /** Signs in on the school-site stand-in: its session cookie goes into CookieManager. */
    fun signIn() = SchoolSite.signIn()

    /**
     * Starts the stand-ins (and signs in when [signedIn]) before the rules it wraps, e.g.
     * `RuleChain.outerRule(StandIns.rule()).around(createAndroidComposeRule<MainActivity>())`.
     */
    fun rule(signedIn: Boolean = true): TestRule = object : ExternalResource() {
        override fun before() { start(); if (signedIn) signIn() }
    }

    /**
     * Pumps the main looper from a Robolectric test until [done], its clock 50 ms a turn; [settle]
     * runs after each turn (e.g. a compose rule's waitForIdle). After [timeoutMs] of real time it
     * fails with [why].
     */
    fun until(timeoutMs: Long = 60_000, why: () -> String = { "timed out" }, settle: () -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError(why())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5); settle()
        }
    }

    /**
     * Runs [block] on the main looper from a Robolectric test and pumps the looper until it ends
     * (its value, or its exception rethrown). The looper's clock moves 50 ms a turn, so timers and
     * timeouts fire; [timeoutMs] is real time.
     */
    fun <T> await(timeoutMs: Long = 60_000, block: suspend CoroutineScope.() -> T): T {
        var result: Result<T>? = null
        val job = CoroutineScope(Dispatchers.Main.immediate).launch { result = runCatching { block() } }
        try {
            until(timeoutMs, { "not done after $timeoutMs ms" }) { result != null }
        } catch (e: AssertionError) { job.cancel(); throw e }
        return result!!.getOrThrow()
    }
}
