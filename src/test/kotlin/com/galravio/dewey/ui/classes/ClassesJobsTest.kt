/*
 * Drives MainActivity through the Classes tab: the shelf of class books, search, folders, pages,
 * recently opened materials and the file viewer for PDF, text and image files. Each test runs
 * inside a rule chain whose order matters. StandIns.rule() is outermost, then the tour flag is
 * set, and only then is the activity launched, so the app starts with the tour already marked
 * shown. Every tap and check goes through until, which settles the UI repeatedly for up to 30
 * seconds until a matching node appears, so the steps never race the app's loading.
 */
package com.galravio.dewey.ui.classes

import android.graphics.BitmapFactory
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.galravio.dewey.MainActivity
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.ShelfLook
import com.galravio.dewey.ui.tour.Tour
import com.galravio.dewey.stubs.PdfStandIn
import com.galravio.dewey.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Classes tab, materials and the file viewer, from MainActivity against the stand-ins (stubs/school.json). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfStandIn::class])
class ClassesJobsTest {
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * Marks the first-launch tour as shown before the activity exists, so no tour screen covers
     * the tab bar.
     */
    private val noTour = object : ExternalResource() { override fun before() = Prefs.set(Tour.SHOWN_KEY, true) }
    /**
     * Outer rule first: StandIns setup wraps the tour flag, which wraps the launch; putting app
     * earlier would start the activity before the tour flag is set.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(noTour).around(app)

    /**
     * Waits up to 30 000 ms and calls waitForIdle between checks; on timeout the message names
     * what was awaited, for example "never: letters".
     */
    private fun until(what: String, cond: () -> Boolean) =
        StandIns.until(30_000, { "never: $what" }, app::waitForIdle, cond)
    /**
     * Counts matches instead of asserting a single node, so it returns false when nothing matches
     * rather than throwing.
     */
    private fun has(m: SemanticsMatcher) = app.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = until(text) { has(hasText(text, substring = true)) }
    /**
     * Waits for a clickable match and takes the first. performScrollTo fails on a node with no
     * scrolling parent, so it is wrapped in runCatching and the click still happens.
     */
    private fun tap(m: SemanticsMatcher) { until("$m") { has(m and hasClickAction()) }; app.onAllNodes(m and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick() }
    private fun tap(text: String) = tap(hasText(text))
    /**
     * Books are matched on a substring of their content description, so "Physics" matches the
     * longer description that also carries the period, grade and due ribbon.
     */
    private fun book(name: String) = hasContentDescription(name, substring = true)
    private fun classes() = tap("Classes")
    /**
     * Always taps the Classes tab first, so a class can be opened from any screen.
     */
    private fun open(course: String) { classes(); tap(book(course)) }

    @Test fun shelfShowsEachClassWithItsLetterAndDueRibbon() {
        classes()
        // Exactly three descriptions contain "grade ", and the last assert shows the club is not
        // on the shelf at all.
        until("letters") { app.onAllNodes(book("grade ")).fetchSemanticsNodes().size == 3 }
        assertTrue(has(book("Algebra 2 H, P1, grade ") and book("work late")))
        assertTrue(has(book("World History, P3, grade ") and book("work due today")))
        assertTrue(has(book("Physics, P4, grade ") and book("work due tomorrow")))
        assertFalse(has(book("Robotics Club")))
    }

    @Test fun longPressTakesAClassOffTheShelfAndBack() {
        classes()
        until("shelf") { has(book("Physics")) }
        // The book is scrolled into view first so the long-press lands on it.
        app.onNode(book("Physics")).apply { performScrollTo() }.performTouchInput { longClick() }
        tap("Take off the shelf")
        // ShelfLook.off() holds the section ids taken off the shelf; 8100003 is the one Physics
        // carries, as the Settings test also shows.
        until("off") { "8100003" in ShelfLook.off() }
        app.onNode(book("Physics")).apply { performScrollTo() }.performTouchInput { longClick() }
        tap("Put on the shelf")
        // Putting the book back leaves the set empty, which also shows no other class was off.
        until("back") { ShelfLook.off().isEmpty() }
    }

    @Test fun searchFindsAMaterialInsideAFolder() {
        classes()
        until("shelf") { has(book("Algebra 2 H")) }
        // The shelf's only text field is the search box. The query's words match a material one
        // folder down, listed under its class › folder path.
        app.onNode(hasSetTextAction()).performTextInput("polynomial notes")
        see("Algebra 2 H › Unit 4: Polynomials")
        assertTrue(has(hasText("Notes 4.1: Polynomial Functions")))
    }

    @Test fun recentlyOpenedListsWhatWasOpened() {
        open("World History")
        // Opening the page records it as recently opened; "Thesis" shows its body has loaded.
        tap("DBQ Guidelines")
        see("Thesis")
        // Two Backs: one leaves the page and one leaves the class, returning to the shelf where
        // Recently opened shows.
        tap(hasContentDescription("Back"))
        tap(hasContentDescription("Back"))
        see("Recently opened")
        // The recent row carries both the material's title and its class's name.
        assertTrue(has(hasText("DBQ Guidelines") and hasText("World History", substring = true)))
    }

    @Test fun aClassOpensItsMaterials() {
        open("Algebra 2 H")
        see("Unit 4: Polynomials")
        // The class's top-level rows: a folder, a page, a file, a link, and the open-work and
        // updates sections.
        listOf("Course Syllabus", "Formula Sheet.pdf", "Desmos Graphing Calculator", "Open work", "Updates")
            .forEach { assertTrue(it, has(hasText(it, substring = true))) }
    }

    @Test fun aFolderOpensItsRows() {
        open("Algebra 2 H")
        tap("Unit 4: Polynomials")
        see("Notes 4.1: Polynomial Functions")
        assertTrue(has(hasText("Practice")) && has(hasText("Unit 4 Quiz")))
        // The folder's screen replaces the class's list, so a top-level row such as the syllabus
        // is gone.
        assertFalse(has(hasText("Course Syllabus")))
    }

    @Test fun aPageShowsItsBodyAndLinks() {
        open("Algebra 2 H")
        tap("Course Syllabus")
        see("Late work loses 10% a day.")
        assertTrue(has(hasText("Formula Sheet.pdf")) && has(hasText("Desmos")))
    }

    @Test fun filesOpenInTheViewer() {
        // PdfStandIn.rendered is static and collects drawn page indexes across tests, so it is
        // cleared before this test waits for page 0.
        PdfStandIn.rendered.clear()
        open("Algebra 2 H")
        tap("Formula Sheet.pdf")
        // Page 0 is the first page; its being drawn shows the PDF went to the in-app viewer.
        until("PDF page drawn") { 0 in PdfStandIn.rendered }
        tap("Close")
        tap(hasContentDescription("Back"))
        tap(book("World History"))
        tap("Reading List.txt")
        see("Primary sources packet")
        // A text longer than the screen scrolls.
        val top = { app.onNode(hasText("Primary sources packet", substring = true)).fetchSemanticsNode().positionInRoot.y }
        val start = top()
        app.onNode(hasScrollAction() and hasAnyDescendant(hasText("Primary sources packet", substring = true))).performTouchInput { swipeUp() }
        until("scrolled") { top() < start }
        tap("Close")
        tap(hasContentDescription("Back"))
        tap(book("Physics"))
        tap("Launch Setup.png")
        // Looks for the first .png among FileStore.dir's files. listFiles() returns null for a
        // missing directory, and the !! then throws.
        val file = { FileStore.dir(app.activity).listFiles()!!.firstOrNull { it.name.endsWith(".png") } }
        // Both must hold: the file exists and the progress text is gone, so the file is not read
        // while it is still downloading.
        until("image downloaded") { file() != null && !has(hasText("Downloading…")) }
        // Decoding the saved file shows it is a real image; it is 8 pixels wide.
        assertEquals(8, BitmapFactory.decodeFile(file()!!.path).width)
        // Neither the error text nor the hand-off to another app shows, so the viewer displayed
        // the image itself.
        assertFalse(has(hasText("Couldn't open this file")) || has(hasText("Open with…")))
    }
}
