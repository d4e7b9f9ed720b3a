/*
 * Checks how the engine responds to a signed-out session, using the StandIns site with no sign-in
 * step.
 */
package com.galravio.dewey.engine

import androidx.test.core.app.ApplicationProvider
import com.galravio.dewey.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /** Without a session the site sends the hidden WebView to sign-in: the call fails as Login and the engine signs out. */
    @Test fun signedOutSiteFailsTheCallAsLoginAndSignsOut() {
        StandIns.start()
        val engine = Engine(ApplicationProvider.getApplicationContext())
        var signedOut = false
        engine.onSignedOut = { signedOut = true }
        // runCatching keeps the thrown error so it can be compared. A call that succeeded would
        // leave it null and fail the equality check.
        val error = runCatching { StandIns.await { engine.callRaw("courses") } }.exceptionOrNull()
        assertEquals(EngineError.Login, error)
        assertTrue(signedOut)
    }
}
