// The README's start command, `mvn -q test -Dtest=StartApp` (stands in for nothing; its name is
// outside surefire's default includes, so a plain `mvn test` skips it): runs the app against the
// stand-ins, signed in, waits until the first screen settles and prints its semantics tree; on a
// first launch that is the tour, which it then skips to print the To Do tab as well.
package com.galravio.dewey.stubs

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.galravio.dewey.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(app)

    @Test fun start() {
        println(settled())
        val skip = app.onAllNodes(hasText("Skip"))
        if (skip.fetchSemanticsNodes().isNotEmpty()) { skip[0].performClick(); println(settled()) }
    }

    /** The tree once its text stays the same for ten turns of 100 ms (a minute at most). */
    private fun settled(): String {
        var last = ""; var same = 0
        val end = System.currentTimeMillis() + 60_000
        while (same < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            app.waitForIdle()
            val now = app.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)
            if (now == last) same++ else { same = 0; last = now }
        }
        return last
    }
}
