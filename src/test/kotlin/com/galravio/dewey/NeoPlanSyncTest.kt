/*
 * Runs AppModel's neo-plan mirroring against the NeoPlanServer stub in both directions. One check
 * links and pushes local progress; another pulls a remote change on the next sync.
 */
package com.galravio.dewey

import androidx.test.core.app.ApplicationProvider
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.stubs.NeoPlanServer
import com.galravio.dewey.stubs.StandIns
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** neo-plan mirroring through AppModel against the neo-plan stand-in. */
@RunWith(RobolectricTestRunner::class)
class NeoPlanSyncTest {
    @Test fun syncMovesAnItemsStateBothWays() {
        StandIns.start(); StandIns.signIn()
        // Setting the token up front lets NeoPlanClient authenticate with the stub.
        NeoPlanClient.token = NeoPlanServer.TOKEN
        // A remote item already exists for source 51003 and is not yet done, so the first sync
        // should only link it.
        NeoPlanServer.items["np-9"] = mutableMapOf("id" to "np-9", "source_id" to "51003", "work" to "todo")
        val m = AppModel(ApplicationProvider.getApplicationContext())
        StandIns.await { m.refreshTodo(); m.syncNeoPlan() }
        assertEquals("np-9", m.item("51003")!!.neoPlanId)
        // Here to neo-plan: ticking an item off creates its neo-plan item and marks the work ready.
        m.cycleProgress(m.item("51001")!!)
        // The push runs asynchronously, so this polls every 50 ms until the server's copy of 51001
        // reads ready.
        StandIns.await { while (NeoPlanServer.bySource("51001")?.get("work") != "ready") delay(50) }
        // neo-plan to here: a change made there lands on the next sync.
        assertFalse(m.item("51003")!!.done)
        NeoPlanServer.items["np-9"]!!["work"] = "ready"
        StandIns.await { m.syncNeoPlan() }
        assertTrue(m.item("51003")!!.done)
    }
}
