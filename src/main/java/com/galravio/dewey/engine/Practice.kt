/*
 * Serves a simulated student account offline: the singleton holds three fixed courses, gradebook
 * fixtures and due events, and `answer` turns each read op name into a JSON result built from them
 * through toJson. Fixture dates are stored as day offsets and become real dates only when an
 * answer is built, so they stay relative to the current day. `begin` and `end` toggle `active`,
 * empty `submitted` and clear the practice cache and the practice courses' preferences. Ids
 * recorded in `submitted` override the fixture status in the status and assignment answers, while
 * ops in `pureOps` get null so the caller handles them.
 */
package com.galravio.dewey.engine

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galravio.dewey.store.Cache
import com.galravio.dewey.store.CallNumber
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.IdSet
import com.galravio.dewey.store.Prefs
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Practice mode: a simulated student with three courses, answered offline from fixed fixtures.
 * [answer] serves the read ops from synthetic data and returns null for [pureOps], which are
 * left to the engine.
 */
object Practice {
    /**
     * These ids match fixture ids below, for example FLAME_TEST is the id of "Lab: Flame Test" in
     * the Chemistry Labs category and LAB is the AP Biology lab due today.
     */
    const val FLAME_TEST = "9504"
    const val LAB = "9206"
    const val QUIZ = "9503"
    const val WORKSHEET = "9502"

    // True while practice mode is running.
    @Volatile
    var active: Boolean = false
        private set

    // Assignment ids submitted during the current practice session.
    val submitted: SnapshotStateList<String> = mutableStateListOf()

    /**
     * `section` is sent as sectionTitle by the courses op, and `id` is the sectionId that
     * gradebook and materials look up.
     */
    data class PCourse(val id: String, val title: String, val section: String)

    val courses = listOf(
        PCourse("7000001101", "AP Biology - 1101", "RiveraM p2 T1"),
        PCourse("7000001505", "Chemistry H - 1505", "NguyenK p5 T1"),
        PCourse("7000001303", "English 10 - 1303", "PatelS p3 T1"),
    )

    /**
     * This matches by title prefix and throws NoSuchElementException when no title starts with the
     * prefix, for example "Chem" matches "Chemistry H - 1505". Because chem, english and events
     * call it while the object initializes, a renamed title would make Practice fail to load.
     */
    private fun course(prefix: String) = courses.first { it.title.startsWith(prefix) }
    val chem: String = course("Chem").id
    val english: String = course("English").id

    // Enter/leave practice mode; both clear the practice cache and the practice courses' settings.
    fun begin() {
        // The state is reset before `active` turns true, so the session starts with no submitted
        // ids and no leftover settings for the practice courses.
        submitted.clear()
        clearSettings()
        active = true
        Cache.clearPractice()
    }

    fun end() {
        active = false
        submitted.clear()
        Cache.clearPractice()
        clearSettings()
    }

    // Removes the practice courses from the per-course settings (off-shelf, hidden grades, call numbers).
    private fun clearSettings() {
        // The set holds the three fixed course ids, and these are the only entries removed from
        // each preference.
        val ids = courses.map { it.id }.toSet()
        // The stored id list is parsed, the practice ids are removed, and the rest is sorted and
        // joined again. If the list held 42 and 7000001505, it becomes "42".
        Prefs.set("offShelf", (IdSet.parse(Prefs.string("offShelf")) - ids).sorted().joinToString(","))
        Prefs.set("gradesHidden", (IdSet.parse(Prefs.string("gradesHidden")) - ids).sorted().joinToString(","))
        var book = Prefs.string("callNumbers")
        // Each practice id is set to null in the call-number string, and the result is written
        // back once after the loop.
        for (id in ids) book = CallNumber.setting(book, id, null)
        Prefs.set("callNumbers", book)
    }

    /**
     * Returns the date that is daysFromToday days from now, at hour:minute.
     */
    private fun at(daysFromToday: Int, hour: Int, minute: Int): Date =
        Fmt.atHour(Fmt.addDays(Date(), daysFromToday), hour, minute)

    // Ops that [answer] leaves to the engine.
    val pureOps = setOf("courseGrade", "planTest", "annotate", "math")

    // Gradebook fixtures per course: (category, weight, items). `day` is relative to today,
    // `earned` is null while ungraded.
    private data class G(val id: String, val title: String, val day: Int, val earned: Double?, val possible: Double, val comment: String = "")
    /**
     * The keys must equal Course.short of each course title, because a missing key makes gradebook
     * return an empty list. The category weights in each course add up to 100: 30+70, 25+15+60 and
     * 40+30+30.
     */
    private val books: Map<String, List<Triple<String, Double, List<G>>>> = mapOf(
        "AP Biology" to listOf(
            Triple("Labs & Homework", 30.0, listOf(
                G("9201", "Lab Safety Contract", -58, 5.0, 5.0),
                G("9210", "Lab 1.1 Measuring pH", -49, 10.0, 10.0),
                G("9212", "Lab 1.2 Enzyme Activity", -40, 19.0, 20.0, "Great graph. Label your axis units next time."),
                G("9214", "Lab 2.1 Osmosis in Potatoes", -28, 20.0, 20.0),
                G("9206", "Lab 2.2 Cell Size and Diffusion", 0, null, 20.0),
            )),
            Triple("Tests & Quizzes", 70.0, listOf(
                G("9202", "Unit 1 Quiz", -44, 18.0, 20.0),
                G("9203", "Unit 1 Test", -33, 46.5, 50.0),
                G("9205", "Unit 2 Test", -2, 47.0, 50.0, "Nice work on the FRQ."),
            )),
        ),
        "Chemistry H" to listOf(
            Triple("Labs", 25.0, listOf(
                G("9501", "Lab: Density", -40, 19.0, 20.0),
                G("9504", "Lab: Flame Test", -20, 18.0, 20.0),
            )),
            Triple("Homework", 15.0, listOf(
                G("9505", "Ch. 1 Problems", -45, 10.0, 10.0),
                G("9506", "Ch. 2 Problems", -30, 8.0, 10.0),
                G("9502", "Stoichiometry Worksheet", -1, null, 10.0),
            )),
            Triple("Tests", 60.0, listOf(
                G("9507", "Unit 1 Test", -25, 42.0, 50.0),
                G("9503", "Unit 2 Quiz", 3, null, 25.0),
            )),
        ),
        "English 10" to listOf(
            Triple("Writing", 40.0, listOf(
                G("9301", "Personal Narrative", -40, 46.0, 50.0, "Strong voice. Tighten the ending."),
                G("9302", "Literary Analysis Paragraph", -6, 18.0, 20.0),
                G("9304", "Essay Draft: The Crucible", 2, null, 50.0),
            )),
            Triple("Reading", 30.0, listOf(
                G("9303", "Reading Check: Act 1", -12, 9.0, 10.0),
            )),
            Triple("Participation", 30.0, listOf(
                G("9307", "Participation, weeks 1-6", -3, 30.0, 30.0),
            )),
        ),
    )

    /**
     * If not given, minute defaults to 59 and status to "no_dropbox", and both the status op and
     * assignment read `status`.
     */
    private data class Event(val id: String, val title: String, val course: PCourse, val day: Int, val hour: Int, val minute: Int = 59, val status: String = "no_dropbox")

    // day 0 = today, -1 = yesterday, 2 = two days from now.
    private val events: List<Event> = listOf(
        Event("9206", "Lab 2.2 Cell Size and Diffusion", course("AP Bio"), 0, 23, status = "not_submitted"),
        Event("9502", "Stoichiometry Worksheet", course("Chem"), -1, 8, 30),
        Event("9503", "Unit 2 Quiz", course("Chem"), 3, 9, 40),
        Event("9304", "Essay Draft: The Crucible", course("English"), 2, 23, status = "submitted"),
    )

    /**
     * The pattern gives month/day/two-digit year and a 12-hour clock with AM/PM, and Locale.US
     * keeps the AM/PM text the same on every device.
     */
    private val wall = DateTimeFormatter.ofPattern("M/d/yy h:mma", Locale.US)

    /**
     * Unlike gradebook items, an event's due time uses its own hour and minute, and `graded` is
     * always false.
     */
    private fun eventJson(e: Event): Map<String, Any?> = mapOf(
        "schoologyId" to e.id, "title" to e.title, "course" to e.course.title,
        "sectionId" to e.course.id, "due" to Fmt.iso(at(e.day, e.hour, e.minute)),
        "graded" to false, "url" to "/assignment/${e.id}",
    )

    /**
     * Whole numbers lose their ".0": 47.0 gives "47", while 46.5 stays "46.5".
     */
    private fun fmt(n: Double): String = if (n == Math.rint(n)) n.toLong().toString() else n.toString()

    private fun gradebook(c: PCourse): List<Map<String, Any?>> {
        val cats = books[Course.short(c.title)] ?: return emptyList()
        // The output is flat: two fixed header rows, then one category row per category followed
        // by that category's item rows, with `level` marking each row's kind.
        val rows = mutableListOf<Map<String, Any?>>(
            mapOf("level" to "course", "title" to "Course Grade", "due" to "", "grade" to "", "comment" to ""),
            mapOf("level" to "period", "title" to "26-27 T1", "due" to "", "grade" to "", "comment" to ""),
        )
        for ((name, weight, items) in cats) {
            rows.add(
                mapOf(
                    "level" to "category", "title" to name, "due" to "", "grade" to "", "comment" to "",
                    "weight" to weight
                )
            )
            for (g in items) {
                // Item due times are built in Fmt.zone at 23:59 on the offset day, so day -2 means
                // two days ago at 11:59PM.
                val due: LocalDateTime = LocalDate.now(Fmt.zone).plusDays(g.day.toLong()).atTime(23, 59)
                // An item with earned 19.0 and possible 20.0 gives "19 / 20", and an ungraded item
                // shows a dash.
                val grade = if (g.earned != null) "${fmt(g.earned)} / ${fmt(g.possible)}" else "—"
                rows.add(
                    mapOf(
                        "level" to "item", "title" to g.title, "due" to wall.format(due),
                        "comment" to g.comment, "id" to g.id, "grade" to grade,
                    )
                )
            }
        }
        return rows
    }

    // One assignment sheet for every id; the title comes from the events, else the gradebook,
    // else "Assignment". Due date and submission state are added where known.
    private fun assignment(id: String): Map<String, Any?> {
        // The title is looked up in the events first, then in every gradebook item of every
        // course, so an id found in neither gets the title "Assignment".
        val title = events.find { it.id == id }?.title
            ?: books.values.flatten().flatMap { it.third }.find { it.id == id }?.title
            ?: "Assignment"
        // A submitted id wins over the fixture status, and an id that is not an event gets a null
        // status here.
        val submission = if (id in submitted) "submitted" else events.find { it.id == id }?.status
        return buildMap {
            put("id", id)
            put("title", title)
            put("type", "assignment")
            put("attachments", emptyList<Any>())
            put(
                "instructionsMd",
                "Work through the handout, then hand in **one PDF** with your answers.\n\nQuestions? Come to tutorial on Wednesday."
            )
            // Only event ids get a due key, so an id that exists only in a gradebook has no due
            // date.
            events.find { it.id == id }?.let { put("due", Fmt.iso(at(it.day, it.hour, it.minute))) }
            // A null or "no_dropbox" status leaves the submission key out.
            submission?.takeIf { it != "no_dropbox" }?.let { put("submission", mapOf("state" to it)) }
        }
    }

    private fun materials(sectionId: String, folderId: String?): List<Map<String, Any?>> {
        // Subfolders and unknown sections give an empty list. The root of a practice course gives
        // three folders with ids f0, f1 and f2.
        if (folderId != null || courses.none { it.id == sectionId }) return emptyList()
        return listOf("Course Information", "Unit 1", "Unit 2").mapIndexed { i, t ->
            mapOf(
                "kind" to "folder", "title" to t,
                "id" to "f$i"
            )
        }
    }

    // Answer a read op from synthetic data, or null for a pure op.
    @Throws(EngineError.Http::class)
    fun answer(op: String, args: JsonObject): JsonElement? {
        // Pure ops are checked before any argument is read, so they return null whatever args
        // hold.
        if (op in pureOps) return null
        // String value of an argument, or null when missing or not a string.
        fun arg(k: String): String? = (args[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A missing id becomes an empty string, which matches no fixture, so status answers
        // "no_dropbox".
        val id = arg("id").orEmpty()
        return when (op) {
            "status" -> toJson(
                mapOf(
                    "state" to if (id in submitted) "submitted" else
                        events.find { it.id == id }?.status ?: "no_dropbox"
                )
            )

            "gradebook" -> toJson(
                courses.firstOrNull { it.id == arg("sectionId") }?.let { gradebook(it) } ?: throw EngineError.Http(
                    404
                )
            )

            "materials" -> toJson(materials(arg("sectionId").orEmpty(), arg("folderId")))
            "todo" -> toJson(
                mapOf(
                    "overdue" to events.filter { it.day < 0 }.map(::eventJson),
                    "upcoming" to events.filter { it.day >= 0 }.map(::eventJson),
                )
            )

            "courses" -> toJson(
                courses.map { mapOf("sectionId" to it.id, "title" to it.title, "sectionTitle" to it.section) })

            "assignment" -> toJson(assignment(id))
            "messages" -> toJson(mapOf("threads" to emptyList<Any>(), "unreadCount" to 0, "hasMore" to false))
            "feed" -> toJson(emptyList<Any>())
            "notifications" -> toJson(mapOf("items" to emptyList<Any>(), "hasMore" to false))
            "dropbox" -> toJson(mapOf("grade" to null, "comments" to emptyList<Any>()))
            else -> throw EngineError.Http(404)
        }
    }
}
