/*
 * Drives the Grades tab from MainActivity. It covers the class list with new-grade markers and
 * hiding a class, and a course's chart with what-if, left-out and made-up rows and the grade plan.
 * It also covers one item's detail and what-if sheet, and a practice week. A custom rule resets
 * static state before each test, marks the tour shown for every test but the practice one, and
 * seeds an unseen grade entry so the new-grade markers have something to show. Helpers find rows
 * and their fields by vertical position on the page and click through the semantics action, so an
 * overlay cannot take the touch.
 */
package com.galravio.dewey.ui.grades

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.galravio.dewey.AppModel
import com.galravio.dewey.MainActivity
import com.galravio.dewey.engine.Practice
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.stubs.StandIns
import com.galravio.dewey.ui.tour.Tour
import kotlin.math.abs
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The Grades jobs from MainActivity against the school-site stand-in (stubs/school.json), and in practice. */
@RunWith(RobolectricTestRunner::class)
class GradesJobsTest {
    /**
     * Launched as the innermost link of the chain, after the before rule has reset state.
     */
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * Runs its setup inside evaluate, where it has the test's Description and can branch on the
     * method name.
     */
    private val before = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                // Statics outlive a test: no tour or practice week left over from another one.
                Tour.mode = null; if (Practice.active) Practice.end()
                // Only the practice test goes through the tour.
                if (!d.methodName.startsWith("practice")) Prefs.set(Tour.SHOWN_KEY, true)
                // A grade that came in on an earlier pull and hasn't been opened yet.
                AppModel.get(ApplicationProvider.getApplicationContext()).gradeLog["52903"] =
                    AppModel.GradeLogEntry(42.0, System.currentTimeMillis(), seen = false)
                // The test body runs only after the resets and the seeded entry.
                base.evaluate()
            }
        }
    }
    /**
     * StandIns setup first, then the resets, then the activity launch, so the app starts with the
     * seeded grade log and tour flag already in place.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(before).around(app)

    /**
     * Substring match across all nodes; true when any node shows the text.
     */
    private fun shown(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Pumps the main looper (clock included) until [cond] holds. */
    private fun until(cond: () -> Boolean) =
        StandIns.until(why = { "timed out\n" + app.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }, settle = app::waitForIdle, done = cond)

    /** Clicks through the node's own action: the practice week's coach bubble may lie over it. */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Waits for the text, then clicks the first substring match through its action; "90.5%" finds
     * the grade even inside longer row text.
     */
    private fun tap(text: String) { until { shown(text) }; app.onAllNodesWithText(text, substring = true)[0].click() }

    /** Scrolls the page to this node, so a touch lands on it. */
    private fun SemanticsNodeInteraction.seen() = apply { runCatching { performScrollTo() } }

    /** Puts a finger down on the node and drags it across to [x], where it stays. */
    private fun SemanticsNodeInteraction.drag(x: TouchInjectionScope.() -> Float) = apply {
        // The finger starts 60 px left of x and moves in two steps, settling in between, so the
        // chart gets a drag rather than a jump straight to x.
        performTouchInput { down(Offset(x() - 60f, centerY)); moveTo(Offset(x() - 30f, centerY)) }
        app.waitForIdle()
        // No up() follows: the finger stays down so the chart's readout stays until the caller
        // lifts it.
        performTouchInput { moveTo(Offset(x(), centerY)) }
        app.waitForIdle()
    }

    /** A node's vertical middle on the whole page, scrolled out of view or not. */
    private val SemanticsNode.y get() = positionInRoot.y + size.height / 2

    /** Of the nodes [m] matches, the one level with the row titled [title]. */
    private fun beside(title: String, m: SemanticsMatcher): SemanticsNodeInteraction {
        // The match whose middle lies nearest the title row's middle wins. For a row at y 400, a
        // button at 402 beats one at 470.
        val y = app.onNodeWithText(title).fetchSemanticsNode().y
        val all = app.onAllNodes(m)
        val nodes = all.fetchSemanticsNodes()
        // minBy throws on an empty range, so at least one node must match.
        return all[nodes.indices.minBy { abs(nodes[it].y - y) }]
    }

    /** The text fields level with the row that shows [text], left to right. */
    private fun fields(text: String): List<SemanticsNodeInteraction> {
        // Fields within 40 px of the row's middle count as that row's; sorting by x puts them in
        // left-to-right order.
        val y = app.onNodeWithText(text).fetchSemanticsNode().y
        val all = app.onAllNodes(hasSetTextAction())
        return all.fetchSemanticsNodes().withIndex().filter { abs(it.value.y - y) < 40 }
            .sortedBy { it.value.positionInRoot.x }.map { all[it.index] }
    }

    /**
     * Opens the class whose grade reads 90.5% and waits until its category rows show.
     */
    private fun openWorldHistory() {
        tap("Grades")
        tap("90.5%")
        until { shown("Classwork") && shown("Participation") }
    }

    @Test fun gradesTabShowsEachClassNewGradesAndHidesAClass() {
        tap("Grades")
        // All three class grades must show before the report-card descriptions are checked.
        until { shown("88.5%") && shown("90.5%") && shown("92.0%") }
        // The report card carries the letters.
        app.onNode(hasContentDescription("World History, A-, 1 new grade")).assertExists()
        app.onNode(hasContentDescription("Algebra 2 H, B+")).assertExists()
        until { shown("Essay: Causes of WWI") }
        // Marking all seen removes the button itself, which is what the next wait checks.
        tap("Mark all seen")
        until { !shown("Mark all seen") }

        // A long-press on the grade opens the class's menu; the grade is scrolled into view first.
        app.onNodeWithText("92.0%", substring = true).seen().performTouchInput { longClick() }
        tap("Hide from Grades")
        until { shown("1 hidden. Show it again in Settings → Grades.") }
        // check throws IllegalStateException if the hidden class still shows.
        check(!shown("92.0%"))
    }

    @Test fun courseGradesWhatIfMadeUpLeftOutAndPlan() {
        openWorldHistory()
        // Kept so the chart can be dragged again later, after the what-if point is added.
        val chart = app.onNode(hasContentDescription("Grade over time", substring = true)).seen()
        // A first drag to the chart's middle, then the finger is lifted.
        chart.drag { centerX }.performTouchInput { up() }
        tap("Essays")
        until { shown("Essay: Causes of WWI") && shown("DBQ Essay: Industrial Revolution") }

        tap("Try what-if scores")
        until { shown("Type a score on any row") }
        // 95 / 105 now; 100 / 100 on the essay gives 195 / 205.
        fields("DBQ Essay: Industrial Revolution")[0].performTextInput("100")
        // 195 / 205 = 95.12%, shown as A 95.1%.
        until { shown("A 95.1%") }
        // The chart now runs 28 days, from 25 days ago to the what-if point 3 days out. A finger
        // 21.5 days along is nearest today's point, the one for work with no due date.
        chart.seen().drag { (width - 40.dp.toPx()) * 21.5f / 28 }
        // The readout names the nearest point's work, and "No due date" shows the today point was
        // picked.
        until { shown("No due date") }
        chart.performTouchInput { up() }
        // Leaving out 18 / 20 gives 177 / 185.
        beside("Chapter 6 Reading Notes", hasContentDescription("Try another score")).click()
        tap("Leave it out of the grade")
        // 177 / 185 = 95.68%, shown as A 95.7%, and the row is marked as left out.
        until { shown("A 95.7%") && shown("Left out of the grade") }
        // A made-up 50 / 100 gives 227 / 285.
        app.onAllNodesWithText("Add an assignment")[0].click()
        until { shown("Made up · type a score") }
        // Its fields: title, earned, possible (100 unless changed).
        fields("Made up · type a score")[1].performTextInput("50")
        // 227 / 285 = 79.65%, shown as C+ 79.6%.
        until { shown("C+ 79.6%") }

        // The plan reads the real grades: (95 + s) / 205 reaches 93% at s = 95.65.
        tap("Work it out")
        // 95.65 is rounded up, so the message asks for 96 / 100.
        until { shown("You need 96 / 100 (96%) to stay at 93%.") }
    }

    @Test fun gradeDetailShowsFeedbackRubricAndTheWhatIfSheet() {
        openWorldHistory()
        // An item without a rubric shows no rubric card.
        tap("Classwork")
        // Map Activity has no rubric. Waiting for What if makes sure the detail has loaded before
        // the rubric's absence is checked.
        tap("Map Activity")
        until { shown("What if") }
        check(!shown("RUBRIC"))
        // Back to the category list to open an item that does have a rubric.
        Espresso.pressBack()
        tap("Essays")
        tap("Essay: Causes of WWI")
        until { shown("Strong thesis. Cite more primary sources next time.") && shown("Clear and arguable.") }
        // The grader, rubric title and score show, and the revision line does not.
        check(shown("Ana Garcia") && shown("Essay Rubric") && shown("42 / 50") && !shown("Revision 1 submitted"))

        tap("What if")
        until { shown("A SCORE ON THIS ITEM") }
        // The sheet's only text field takes the score for this item.
        app.onNode(hasSetTextAction()).performTextInput("50")
        // 103 / 105 with full marks.
        until { shown("98.10%") }
    }

    @Test fun practiceWeekGradesTakeAWhatIfScore() {
        // This test's name starts with practice, so the rule left the tour flag unset; taps go
        // through the node action past the coach bubble.
        tap("Start practice")
        tap("Grades")
        tap("94.5%")
        tap("Try what-if scores")
        until { shown("Lab 2.2 Cell Size and Diffusion") }
        // An ungraded practice item has no total yet: both the score and its "out of" are typed.
        val (score, outOf) = fields("Lab 2.2 Cell Size and Diffusion")
        // 74 / 75 at 30% is 29.6 and 111.5 / 120 at 70% is 65.04, which sum to 94.64%, shown as A
        // 94.6%.
        score.performTextInput("20"); outOf.performTextInput("20")
        // Labs 74 / 75 at 30%, tests 111.5 / 120 at 70%.
        until { shown("A 94.6%") }
    }
}
