/*
 * Checks the small stores: Prefs revision counting and removal, ItemStore persistence across init
 * for the real store only, and the comma list that records hidden classes.
 */
package com.galravio.dewey.store

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun prefsSetsBumpRevisionAndNullRemoves() {
        Prefs.init(ctx)
        val r = Prefs.revision.intValue
        Prefs.set("t.list", listOf("b", "a", "c"))
        Prefs.set("t.s", "x")
        // Each set raises the revision by exactly one, so two sets add two.
        assertEquals(r + 2, Prefs.revision.intValue)
        // A stored list keeps the order it was given in; it is not sorted.
        assertEquals(listOf("b", "a", "c"), Prefs.strings("t.list"))
        Prefs.set("t.s", null)
        assertFalse(Prefs.has("t.s"))
        assertNull(Prefs.string("t.s"))
    }

    @Test fun itemStoreKeepsProgressAcrossInitButPracticeNeverWrites() {
        ItemStore.init(ctx.filesDir)
        ItemStore.real.getOrCreate("501", "Lab").done = true
        ItemStore.real.save()
        // The in-memory store's save writes nothing to disk, so its 502 is missing after the real
        // store reloads.
        ItemStore.inMemory().apply { getOrCreate("502", "Practice lab"); save() }
        ItemStore.init(ctx.filesDir)
        assertTrue(ItemStore.real.item("501")!!.done)
        assertNull(ItemStore.real.item("502"))
    }

    @Test fun hidingAClassTogglesItsIdInTheStoredList() {
        Prefs.init(ctx)
        // Blank entries and surrounding spaces are dropped when the list is read.
        Prefs.set(GradesLook.HIDDEN_KEY, " 7, ,8,")
        assertEquals(setOf("7", "8"), GradesLook.hidden())
        GradesLook.toggle("9")
        assertEquals(setOf("7", "8", "9"), GradesLook.hidden())
        GradesLook.toggle("7")
        // Toggling an id that is already present removes it. The rest is written back joined by
        // commas with no spaces.
        assertEquals("8,9", Prefs.string(GradesLook.HIDDEN_KEY))
    }
}
