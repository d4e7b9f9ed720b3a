// Harness over the stand-ins (stands in for nothing itself): starts the school-site and neo-plan
// stand-ins, signs in, and runs suspend code on Robolectric's paused main looper.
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
     * Runs [block] on the main looper from a Robolectric test and pumps the looper until it ends
     * (its value, or its exception rethrown). The looper's clock moves 50 ms a turn, so timers and
     * timeouts fire; [timeoutMs] is real time.
     */
    fun <T> await(timeoutMs: Long = 60_000, block: suspend CoroutineScope.() -> T): T {
        var result: Result<T>? = null
        val job = CoroutineScope(Dispatchers.Main.immediate).launch { result = runCatching { block() } }
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            looper.idle()
            result?.let { return it.getOrThrow() }
            if (System.currentTimeMillis() > end) { job.cancel(); throw AssertionError("not done after $timeoutMs ms") }
            Thread.sleep(2)
            looper.idleFor(Duration.ofMillis(50))
        }
    }
}
