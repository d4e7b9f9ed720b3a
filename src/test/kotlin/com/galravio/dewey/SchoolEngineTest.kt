/*
 * Runs the school jobs through AppModel and the engine against the SchoolSite data: the course
 * list, the To Do merge, point and weighted grades, test planning and what-if. Each test gets a
 * new model because JUnit creates a new instance per test, and the site is started and signed in
 * first.
 */
package com.galravio.dewey

import androidx.test.core.app.ApplicationProvider
import com.galravio.dewey.engine.Practice
import com.galravio.dewey.stubs.SchoolSite
import com.galravio.dewey.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The school jobs through AppModel, engine.js and the stand-ins (stubs/school.json). */
@RunWith(RobolectricTestRunner::class)
class SchoolEngineTest {
    private val m = AppModel(ApplicationProvider.getApplicationContext())

    @Before fun signIn() { SchoolSite.start(); SchoolSite.signIn() }

    @Test fun coursesComeFromTheSite() {
        StandIns.await { m.loadCourses() }
        // The fourth section is listed but does not look like a class.
        assertEquals(listOf("8100001", "8100002", "8100003", "8100009"), m.courses.map { it.sectionId })
        assertEquals(listOf(true, true, true, false), m.courses.map { it.looksLikeClass })
    }

    @Test fun refreshTodoMergesOverdueAndUpcomingAndChecksStatuses() {
        StandIns.await { m.refreshTodo() }
        assertNull(m.todoError)
        val late = m.item("51001")!!
        assertTrue(m.isOverdue(late))
        assertEquals("not_submitted", late.statusState)
        assertTrue(m.item("51002")!!.isQuiz)
        assertEquals("Physics - 4105", m.item("51006")!!.courseName)
    }

    @Test fun gradesInTotalPointsWithAnUndatedItem() {
        StandIns.await { m.loadGrades("8100002") }
        val g = m.grades["8100002"]!!
        assertEquals("points", g.mode)
        // In points mode the percent is total earned over total possible: 95 / 105 × 100 ≈ 90.476.
        assertEquals(95.0 / 105 * 100, g.pct!!, 1e-9)
        assertEquals("A-", g.letter)
        assertEquals(listOf(35.0, 50.0, 20.0), g.categories.map { it.possible })
        assertEquals("7701", g.items.first { it.id == "52903" }.rubric?.rubricId)
        // The undated item ends the history, with a null day.
        assertNull(g.history.last().day)
    }

    @Test fun planGivesTheScoreATestNeeds() {
        StandIns.await { m.loadGrades("8100003") }
        assertEquals(92.0, m.grades["8100003"]!!.pct!!, 1e-9)
        // 8100003 starts at 92.0%, and plan reports a need of about 46.667 for the Tests category.
        val p = StandIns.await { m.plan("8100003", "Tests", 50.0, 93.0) }!!
        assertEquals("need", p.status)
        assertEquals(46.667, p.need!!, 1e-3)
    }

    @Test fun whatIfScoresDropsAndExtrasMoveTheWeightedGrade() {
        StandIns.await { m.loadGrades("8100001") }
        val g = StandIns.await {
            // Three kinds of change are applied at once: 51002 is overridden to 20/20, a made-up
            // Tests item of 100/100 is added, and 50902 is dropped.
            m.summarize(m.gradeRows("8100001")!!, mapOf("51002" to mapOf("earned" to 20.0, "possible" to 20.0)),
                listOf(mapOf("category" to "Tests", "earned" to 100.0, "possible" to 100.0)), listOf("50902"))
        }
        // Homework 10/10, Quizzes 37/40, Tests 188/200 at 20/30/50.
        assertEquals(20 * 1.0 + 30 * 0.925 + 50 * 0.94, g.pct!!, 1e-9)
        assertEquals(listOf("need", "need", "need"), g.categories.map { it.floorStatus })
    }

    @Test fun practiceGradesAreWorkedOutByTheEngine() {
        val p = AppModel.practice(ApplicationProvider.getApplicationContext())
        StandIns.await { p.loadGrades(Practice.chem) }
        val g = p.grades[Practice.chem]!!
        assertEquals("weighted", g.mode)
        assertEquals(listOf("Labs", "Homework", "Tests"), g.categories.map { it.title })
        assertEquals("B+", g.letter)
    }
}
