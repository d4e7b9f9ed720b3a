package com.galravio.dewey

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.Engine
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.PlanResult
import com.galravio.dewey.engine.QuizInfo
import com.galravio.dewey.engine.SubmissionStatus
import com.galravio.dewey.engine.TodoLists
import com.galravio.dewey.engine.jsonArgs
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.Cache
import com.galravio.dewey.store.CourseKinds
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.store.Inbox
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.ItemStore
import com.galravio.dewey.store.ItemType
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.web.WebConfig
import com.galravio.dewey.widget.WidgetBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.util.Date

/**
 * Shared app state: engine + store + inbox plus the refresh / merge logic. A practice model
 * runs against an in-memory store.
 */
class AppModel(val context: Context, val practice: Boolean = false) {

    enum class Session { CHECKING, SIGNED_OUT, SIGNED_IN }
    enum class Progress(val label: String) {
        TODO("To do"),
        DONE("Done"),
        TURNED_IN("Turned in"),
    }

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs a
     * launch at once when the caller is already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val store: ItemStore = if (practice) ItemStore.inMemory() else ItemStore.real
    val engine = Engine(context, practice)
    val inbox = Inbox()

    var session by mutableStateOf(Session.CHECKING)
        private set
    var courses by mutableStateOf<List<Course>>(emptyList())
    var coursesAsOf by mutableStateOf<Date?>(null)
    var todoAsOf by mutableStateOf<Date?>(null)
    var todoError by mutableStateOf<EngineError?>(null)
    var refreshingTodo by mutableStateOf(false)
    val revision: MutableIntState = mutableIntStateOf(0)

    var deepLink by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)

    // Grade summaries per section; the raw rows live in the cache.
    val grades = mutableStateMapOf<String, CourseGrade>()
    val gradesAsOf = mutableStateMapOf<String, Date>()
    val gradeErrors = mutableStateMapOf<String, EngineError>()

    /** Last logged score of a grade item, when it was first reported and whether it was read. */
    @Serializable
    data class GradeLogEntry(val earned: Double? = null, val at: Long? = null, val seen: Boolean = false)
    val gradeLog = mutableStateMapOf<String, GradeLogEntry>()
    private val logSerializer: KSerializer<Map<String, GradeLogEntry>> =
        MapSerializer(String.serializer(), GradeLogEntry.serializer())
    /**
     * This is keyed by Schoology id, so a later failed op for the same item replaces the earlier
     * one. Only the latest op per item is replayed.
     */
    private val pendingPush = HashMap<String, suspend (String) -> Unit>()
    private var booted = false
    /**
     * This falls back to 0 if the package info lookup fails.
     */
    private val buildCode: Long by lazy {
        runCatching {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        }.getOrDefault(0L)
    }

    init {
        Cache.load("courses", ListSerializer(Course.serializer()))?.let { (c, t) -> courses = c; coursesAsOf = t }
        todoAsOf = Cache.loadDate("todoAsOf")
        Cache.load("gradeLog", logSerializer)?.let { (m, _) -> gradeLog.putAll(m) }
        // This is ignored in practice and when already signed out, so the sign-out reminder fires
        // once per session.
        engine.onSignedOut = {
            if (!practice && session != Session.SIGNED_OUT) {
                moveTo(Session.SIGNED_OUT)
                Reminders.sessionDidEnd(true)
            }
        }
    }

    private fun moveTo(s: Session) {
        val was = session; session = s
        // The widget is published only on a real change to a settled state, and never for a
        // practice model.
        if (s != was && s != Session.CHECKING && !practice) WidgetBridge.publish(this)
    }

    /** Courses marked as classes; when none are, every course counts. */
    val classes: List<Course>
        get() { Prefs.revision.intValue; return courses.filter { it.isClass }.ifEmpty { courses } }
    val gradeClasses: List<Course>
        get() {
            // The value is read only so Compose recomputes this list when prefs change.
            Prefs.revision.intValue
            val hidden = GradesLook.hidden()
            return classes.filter { it.sectionId !in hidden }
        }

    /** On launch: start the engine, then load courses. */
    suspend fun boot() {
        // Once the session has settled, later calls return immediately. A repeat call while still
        // CHECKING runs again.
        if (booted && session != Session.CHECKING) return
        booted = true
        if (practice) { runCatching { loadCourses() }; moveTo(Session.SIGNED_IN); return }
        engine.start()
        // When courses are cached and the session did not end, the user is shown as signed in
        // before the network answers.
        if (session == Session.CHECKING && courses.isNotEmpty() && !Reminders.sessionEnded)
            moveTo(Session.SIGNED_IN)
        try {
            loadCourses()
            moveTo(Session.SIGNED_IN)
            Reminders.sessionDidStart()
            WebConfig.keepSession()
        } catch (e: EngineError.Login) {
            moveTo(Session.SIGNED_OUT); Reminders.sessionDidEnd(true)
        } catch (e: Exception) {
            // Other failures: stay signed in if anything was loaded before.
            moveTo(if (courses.isEmpty() && todoAsOf == null) Session.SIGNED_OUT else Session.SIGNED_IN)
        }
    }

    /** Called once the user has signed in. */
    suspend fun signedIn() {
        WebConfig.keepSession()
        engine.reload()
        moveTo(Session.SIGNED_IN)
        Reminders.sessionDidStart()
        if (Reminders.signedOutAlert || Reminders.gradeAlerts) Reminders.requestPermission()
        runCatching { loadCourses() }
        refreshTodo()
    }

    /** Sign out and clear the cached data. */
    suspend fun signOut() {
        WebConfig.signOut()
        Cache.clear()
        inbox.clear()
        grades.clear(); gradesAsOf.clear(); gradeLog.clear(); courses = emptyList()
        moveTo(Session.SIGNED_OUT)
        Reminders.sessionDidEnd(false)
        engine.reload()
    }

    @Throws(EngineError.Parse::class)
    suspend fun loadCourses() {
        val raw = engine.callRaw("courses", jsonArgs(mapOf<String, Any>())) // {} not []
        val list = try {
            EngineJson.json.decodeFromJsonElement(ListSerializer(Course.serializer()), EngineJson.camel(raw))
        } catch (e: Exception) { throw EngineError.Parse("decode courses: ${e.message}") }
        courses = list
        coursesAsOf = Date()
        Cache.save("courses", ListSerializer(Course.serializer()), list)
    }

    fun setKind(c: Course, isClass: Boolean) {
        CourseKinds.set(c, isClass)
        revision.intValue++ // dependent views recompute
        if (!isClass) scope.launch { inbox.refresh(this@AppModel) } // freshly-excluded items leave immediately
    }

    fun course(sectionId: String?): Course? =
        if (sectionId == null) null else courses.firstOrNull { it.sectionId == sectionId }
    /**
     * 93.0 is used when the store has no cutoff for the section.
     */
    fun cutoff(sectionId: String): Double = store.cutoff(sectionId) ?: 93.0
    /**
     * Reading revision subscribes the caller to store changes.
     */
    fun item(id: String): ItemState? { revision.intValue; return store.item(id) }

    fun todoItems(): List<ItemState> { revision.intValue; return store.all().filter { TodoLogic.isVisible(it) } }
    fun overdueCount(): Int { val now = Date(); return todoItems().count { isOverdue(it, now) } }
    fun isOverdue(it: ItemState, now: Date = Date()): Boolean =
        (it.due?.before(now) == true) && showsLate(it) && !TodoLogic.isOlder(it.due, now)

    /**
     * Past-due items stay only while they count as overdue. Future items stay until they are
     * finished. Items with a null due sort first.
     */
    fun openWork(sectionId: String, now: Date = Date()): List<ItemState> =
        todoItems().filter { it.sectionId == sectionId }
            .filter { if (it.due?.before(now) == true) isOverdue(it, now) else !isFinished(it) }
            .sortedBy { it.due }

    fun showsLate(it: ItemState) = TodoLogic.showsLate(
        it.type, it.isQuiz, if (it.isExam) it.studied else it.done,
        it.turnedIn, it.submitted, it.inSchoology)

    /**
     * For exams, studied does not count as finished; only submitting or turning in does.
     */
    fun isFinished(it: ItemState): Boolean =
        (it.submitted || it.turnedIn) || (!it.isExam && it.done)

    // MARK: - Refresh To Do + statuses

    /** Pull overdue + upcoming, merge into the store, then check statuses and sync neo-plan. */
    suspend fun refreshTodo() {
        // This is a re-entrancy guard: a call made while a refresh is running returns immediately.
        if (refreshingTodo) return
        refreshingTodo = true
        try {
            if (courses.isEmpty()) runCatching { loadCourses() }
            val raw = engine.callRaw("todo", jsonArgs(mapOf<String, Any>()))
            val lists = try {
                EngineJson.json.decodeFromJsonElement(TodoLists.serializer(), EngineJson.camel(raw))
            } catch (e: Exception) { throw EngineError.Parse("decode todo: ${e.message}") }
            merge(lists)
            todoError = null
            val now = Date(); Cache.saveDate("todoAsOf", now); todoAsOf = now
            revision.intValue++
            checkStatuses()
            syncNeoPlan()
        } catch (e: EngineError) { todoError = e
        } catch (e: Exception) { todoError = EngineError.Js(e.message ?: e.toString()) }
        finally { refreshingTodo = false }
        // This runs after success or failure, so the widget and reminders always reflect the
        // current store.
        revision.intValue++
        WidgetBridge.publish(this)
        Reminders.schedule(todoItems(), courses)
    }

    fun merge(lists: TodoLists, now: Date = Date()) {
        val seen = HashSet<String>()
        // An id listed in both lists is applied twice, and the upcoming entry's fields win.
        for (e in lists.overdue + lists.upcoming) {
            seen.add(e.schoologyId)
            store.getOrCreate(e.schoologyId, e.title).apply {
                title = e.title
                // A null field from the engine keeps the previous value, except graded, which
                // falls back to false.
                sectionId = e.sectionId ?: sectionId
                courseName = e.course ?: courseName
                due = Fmt.date(e.due) ?: due
                url = e.url ?: url
                graded = e.graded ?: false
                inSchoology = true; lastSeen = now.time
            }
        }
        // Items missing from this pull are only flagged, not deleted, so their local progress
        // survives.
        for (it in store.all()) if (it.schoologyId !in seen) it.inSchoology = false // no longer listed
        store.save()
    }

    /** Check a capped, due-ordered batch of items whose status is stale. */
    suspend fun checkStatuses(cap: Int = 10) {
        // 30 minutes, which is 1,800,000 ms. A null check time counts as stale.
        val staleBefore = System.currentTimeMillis() - 30L * 60 * 1000
        val candidates = todoItems()
            .filter { !it.external && it.statusState != "no_dropbox" && (it.statusCheckedAt ?: 0L) < staleBefore }
            .filter { !(it.isQuiz && it.submitted) }
            .sortedBy { it.due }
            .take(cap)
        twoAtATime(candidates) { checkStatus(it) }
    }

    /** Runs [body] over [list], at most two at a time. */
    suspend fun <T> twoAtATime(list: List<T>, body: suspend (T) -> Unit) = coroutineScope {
        // Every task is launched at once, but only two run their body concurrently. coroutineScope
        // waits for all of them, and one failure cancels the rest and rethrows.
        // A new semaphore per call, so the limit of two is not shared across calls.
        val gate = Semaphore(2)
        // With an empty list nothing is launched and this returns at once.
        list.map { x ->
            // withPermit releases the permit even when body throws or is cancelled, freeing the slot.
            launch { gate.withPermit { body(x) } }
        }.joinAll()
    }

    suspend fun checkStatus(state: ItemState): SubmissionStatus? {
        // Quizzes are checked through their assignment record and always return null.
        if (state.isQuiz) { checkQuiz(state); return null }
        val s = try {
            val raw = engine.callRaw("status", jsonArgs(mapOf("id" to state.schoologyId)))
            try { EngineJson.json.decodeFromJsonElement(SubmissionStatus.serializer(), EngineJson.camel(raw)) }
            catch (e: Exception) { throw EngineError.Parse("decode status: ${e.message}") }
        } catch (_: Exception) { return null } // leave stale, retry next pass
        val previous = state.statusState
        // A quiz reported by the status call is stored as "unknown", and quiz state is tracked via
        // checkQuiz instead.
        state.statusState = if (s.quiz == true) "unknown" else s.state
        state.statusLate = s.late
        state.statusCheckedAt = System.currentTimeMillis()
        // neo-plan is told only on the transition into submitted. A failed turnIn is dropped, not
        // queued.
        if (s.state == "submitted" && previous != "submitted") {
            state.neoPlanId?.let { id -> runCatching { NeoPlanClient.turnIn(id) } }
        }
        store.save(); revision.intValue++; WidgetBridge.publish(this)
        return s
    }

    /** Reads a quiz's state from its assignment record. */
    suspend fun checkQuiz(state: ItemState) {
        val a = try {
            val raw = engine.callRaw("assignment", jsonArgs(mapOf("id" to state.schoologyId)))
            try { EngineJson.json.decodeFromJsonElement(Assignment.serializer(), EngineJson.camel(raw)) }
            catch (e: Exception) { throw EngineError.Parse("decode assignment: ${e.message}") }
        } catch (_: Exception) { return } // retry next pass
        // The check is stamped even when the record has no quiz info, so the item waits another 30
        // minutes.
        state.statusCheckedAt = System.currentTimeMillis()
        a.quiz?.let { noteQuiz(state, it) }
        store.save()
    }

    /** Record what the quiz page says; reports a fresh open → submitted settlement to neo-plan. */
    fun noteQuiz(it: ItemState, q: QuizInfo) {
        // Every state other than submitted collapses to "unknown". This does not save the store;
        // checkQuiz saves after it.
        val state = if (q.state == "submitted") "submitted" else "unknown"
        if (state == it.statusState) return
        val justSubmitted = state == "submitted" && it.statusState != "submitted"
        it.statusState = state
        if (justSubmitted) {
            // The push is launched on the model scope so this function stays non-suspending.
            // Every exception is swallowed, so a failed turn-in never reaches the caller.
            it.neoPlanId?.let { id -> scope.launch { runCatching { NeoPlanClient.turnIn(id) } } }
        }
        revision.intValue++; WidgetBridge.publish(this)
    }

    /** Re-checks an item's status right after a submission sheet closes. */
    fun recheckAfterSheet(id: String) {
        scope.launch {
            val item = store.item(id)
            // Revision is bumped when the item is gone, so views drop it.
            if (item == null) { revision.intValue++; return@launch }
            val before = item.statusState
            item.statusCheckedAt = null // force a fresh check
            val status = checkStatus(item)
            if (status?.state == "submitted" && before != "submitted") {
                showToast(
                    if (NeoPlanClient.connected) "Submitted on Schoology · Cleared from To Do and neo-plan"
                    else "Submitted on Schoology · Cleared from To Do")
            }
        }
    }

    // MARK: - Triage

    fun progress(it: ItemState): Progress = when {
        // Turned in takes precedence over done.
        it.turnedIn -> Progress.TURNED_IN
        (if (it.isExam) it.studied else it.done) -> Progress.DONE
        else -> Progress.TODO
    }

    /** Advisory progress toggle; mirrors to neo-plan when connected. Never touches Schoology. */
    fun toggleDone(it: ItemState) {
        if (it.isExam) it.studied = !it.studied else it.done = !it.done
        it.touch(); save()
        val state = if (it.isExam) it.studied else it.done
        pushNeoPlan(it) { id -> neoPlanSetDone(id, state) }
    }

    fun setTurnedIn(it: ItemState, on: Boolean) {
        it.turnedIn = on
        // Turning this off leaves done as it is.
        if (on) it.done = true // submitting implies done
        it.touch(); save()
        pushNeoPlan(it) { id -> neoPlanSetTurnedIn(id, on) }
    }

    /** The To Do circle: To do <-> Done (Studied for exams); a turned-in item goes back to To do. */
    fun cycleProgress(it: ItemState) =
        setProgress(it, if (progress(it) == Progress.TODO) Progress.DONE else Progress.TODO)

    /** Clears a submitted status that Schoology reported; the next status check may set it again. */
    fun markNotSubmitted(it: ItemState) { it.statusState = null; save() }

    fun setProgress(it: ItemState, p: Progress) {
        val was = progress(it)
        if (p == was) return
        if (was == Progress.TURNED_IN) setTurnedIn(it, false)
        if ((if (it.isExam) it.studied else it.done) != (p != Progress.TODO)) toggleDone(it)
        if (p == Progress.TURNED_IN) setTurnedIn(it, true)
    }

    fun setType(it: ItemState, t: ItemType) { it.type = t; it.touch(); save(); pushNeoPlan(it) { id -> neoPlanSetType(id, t) } }

    /**
     * A dismissal is not pushed to neo-plan.
     */
    fun dismiss(it: ItemState) { it.dismissed = true; it.touch(); save() }

    fun save() { store.save(); revision.intValue++; WidgetBridge.publish(this); Reminders.schedule(todoItems(), courses) }

    // MARK: - neo-plan sync

    /** Sets the item's work state on the portal to [ready]. */
    private suspend fun neoPlanSetDone(id: String, ready: Boolean) {
        // Not a toggle: always sends [ready] as given, whatever the current state.
        NeoPlanClient.setWork(id, ready)
    }

    /**
     * Turns the item in when [on], otherwise puts it back. Unlike noteQuiz's turn-in, portal
     * failures here propagate to the caller.
     */
    private suspend fun neoPlanSetTurnedIn(id: String, on: Boolean) {
        if (on) NeoPlanClient.turnIn(id) else NeoPlanClient.putBack(id)
    }

    /**
     * Sets the portal type of the given item id; failures propagate to the caller.
     */
    private suspend fun neoPlanSetType(id: String, type: ItemType) {
        NeoPlanClient.setType(id, type)
    }

    /**
     * Push local state to neo-plan on the model scope; a failed op is queued for the next sync
     * pass (the local change stays regardless).
     */
    private fun pushNeoPlan(it: ItemState, op: suspend (String) -> Unit) {
        // Nothing is queued while not connected.
        if (!NeoPlanClient.connected) return
        // Only the id is captured; the item is looked up again when the launch runs.
        val sid = it.schoologyId
        scope.launch {
            val id = neoPlanId(sid) ?: return@launch
            try { op(id) }
            catch (_: Exception) { pendingPush[sid] = op }
        }
    }

    /** The neo-plan id for a Schoology row: the stored one, else an existing neo-plan item for
        it, else a newly created item. Null on failure; callers retry next pass. */
    private suspend fun neoPlanId(sid: String): String? {
        val item = store.item(sid) ?: return null
        item.neoPlanId?.let { return it }
        // A failed lookup falls through to creating an item. Quizzes are created with the EXAM
        // type.
        runCatching { NeoPlanClient.items(listOf(sid)).firstOrNull()?.id }.getOrNull()
            ?.let { id -> item.neoPlanId = id; return id }
        runCatching {
            NeoPlanClient.addItem(sid, item.sectionId, item.title, item.due, if (item.isQuiz) ItemType.EXAM else null)
        }.getOrNull()?.let { item.neoPlanId = it.id; return it.id }
        return null
    }

    /** One mirror pass: replay queued pushes, then pull neo-plan state onto items not edited
        here since the last sync. */
    suspend fun syncNeoPlan() {
        if (!NeoPlanClient.connected) return
        // Iterate a snapshot; an op that fails again stays queued.
        for ((sid, op) in pendingPush.toMap()) {
            val id = neoPlanId(sid) ?: continue
            // An op whose id cannot be resolved stays queued for the next pass.
            if (runCatching { op(id) }.isSuccess) pendingPush.remove(sid)
        }
        val items = todoItems()
        // Any failure here ends the pass without stamping the sync time.
        val got = try { NeoPlanClient.items(items.map { it.schoologyId }) } catch (_: Throwable) { return }
        // Items without a source id are ignored. If two items share one, the last one wins.
        val bySource = got.filter { it.sourceId != null }.associateBy { it.sourceId!! }
        val since = Cache.loadDate("neoplanSyncedAt")?.time ?: 0L
        for (item in items) {
            val g = bySource[item.schoologyId] ?: continue
            // The id is stored even for items that are skipped below.
            item.neoPlanId = g.id
            // Local edits made after the last sync win over neo-plan, and so does an item whose
            // push is still queued: its edit has not reached neo-plan yet.
            if (item.updatedAt > since || item.schoologyId in pendingPush) continue // edited here since the last sync
            // Only "ready" counts as done, or as studied for exams.
            g.work?.let { w -> if (item.isExam) item.studied = w == "ready" else item.done = w == "ready" }
            // A cleared item is marked turned in only when Schoology has not already reported it
            // submitted.
            if (g.cleared == true && !item.submitted) item.turnedIn = true
            ItemType.of(g.type)?.let { item.typeOverride = it.raw }
            if (g.removed == true) item.dismissed = true
        }
        Cache.saveDate("neoplanSyncedAt", Date())
        save()
    }

    // MARK: - Grades

    fun gradeRows(sectionId: String): String? = Cache.loadRaw("grades-$sectionId")?.first

    suspend fun loadGrades(sectionId: String, force: Boolean = false) {
        // The cache is consulted only when no summary is held in memory.
        if (grades[sectionId] == null) {
            // Show cached rows right away; recompute the summary if it is missing or older than the rows.
            Cache.loadRaw("grades-$sectionId")?.let { (rows, cached) ->
                gradesAsOf[sectionId] = cached
                val sum = Cache.load(summaryKey(sectionId), CourseGrade.serializer())
                // The cached summary is rebuilt when it is more than 5000 ms older than the rows.
                // For rows at t, a summary at t−6000 is recomputed and one at t−4000 is reused.
                if (sum == null || sum.second.time < cached.time - 5000) {
                    runCatching { summarize(rows) }.getOrNull()?.let { grades[sectionId] = it }
                } else {
                    grades[sectionId] = sum.first
                }
            }
        }
        val at = gradesAsOf[sectionId]
        // The network is skipped if the class was fetched within the last 30 minutes and a summary
        // is present, unless force is set.
        if (!force && at != null && System.currentTimeMillis() - at.time < 30L * 60 * 1000
            && grades[sectionId] != null) return
        try {
            val raw = engine.callRaw("gradebook", jsonArgs(mapOf("sectionId" to sectionId)))
            // Rows are cached before summarizing, so they survive a summarize failure. In that
            // case gradesAsOf is left unchanged.
            Cache.saveRaw("grades-$sectionId", raw.toString())
            val sum = summarize(raw.toString())
            Cache.save(summaryKey(sectionId), CourseGrade.serializer(), sum)
            // The new summary is compared with the in-memory one before it is replaced. On a
            // class's first pull that is null, so scores are recorded without reporting them.
            noteNewGrades(sectionId, grades[sectionId], sum)
            grades[sectionId] = sum
            gradesAsOf[sectionId] = Date(); gradeErrors.remove(sectionId)
            learnFromGrades(sum)
        } catch (e: EngineError) { gradeErrors[sectionId] = e
        } catch (e: Exception) { gradeErrors[sectionId] = EngineError.Js(e.message ?: e.toString()) }
    }

    // Keyed by build so summaries from another build are not reused.
    private fun summaryKey(sectionId: String) = "gradeSummary-$sectionId-$buildCode"

    @Throws(EngineError.Parse::class)
    suspend fun summarize(
        rows: String,
        whatIf: Map<String, Map<String, Double>> = emptyMap(),
        extra: List<Map<String, Any?>> = emptyList(),
        drop: List<String> = emptyList(),
        weights: Map<String, Double> = emptyMap(),
    ): CourseGrade {
        val arg = buildMap<String, Any> {
            put("rows", EngineJson.json.parseToJsonElement(rows))
            put("opts", buildMap<String, Any> {
                put("whatIf", whatIf); put("extra", extra); put("drop", drop)
                // weights is omitted entirely when empty.
                if (weights.isNotEmpty()) put("weights", weights)
            })
        }
        val raw = engine.callRaw("courseGrade", jsonArgs(arg))
        return try { EngineJson.json.decodeFromJsonElement(CourseGrade.serializer(), EngineJson.camel(raw)) }
        catch (e: Exception) { throw EngineError.Parse("decode courseGrade: ${e.message}") }
    }

    suspend fun plan(sectionId: String, category: String, possible: Double, target: Double): PlanResult? {
        // This returns null when no rows are cached, and also on any engine or decode error.
        val rows = gradeRows(sectionId) ?: return null
        return runCatching {
            val arg = mapOf("rows" to EngineJson.json.parseToJsonElement(rows),
                            "category" to category, "possible" to possible, "target" to target)
            val raw = engine.callRaw("planTest", jsonArgs(arg))
            try { EngineJson.json.decodeFromJsonElement(PlanResult.serializer(), EngineJson.camel(raw)) }
            catch (e: Exception) { throw EngineError.Parse("decode planTest: ${e.message}") }
        }.getOrNull()
    }

    private fun learnFromGrades(grade: CourseGrade) {
        var changed = false
        val byId = store.all().associateBy { it.schoologyId }
        for (row in grade.items) {
            // The category hint is copied from each grade row onto the matching item, and the
            // store is saved only if something changed.
            byId[row.id]?.let { if (it.categoryHint != row.category) { it.categoryHint = row.category; changed = true } }
        }
        if (changed) save()
    }

    // MARK: - New-grade tracking

    /** Whether this grade item is unread and was first reported within [NEW_GRADE_DAYS]. */
    fun isNewGrade(id: String): Boolean = gradeLog[id]?.let { isNew(it) } ?: false

    /** New grades across the visible classes, most recently graded first. */
    fun newGrades(): List<Pair<Course, CourseGrade.Item>> =
        gradeClasses.flatMap { course ->
            (grades[course.sectionId]?.items.orEmpty()).filter { isNewGrade(it.id) }.map { course to it }
        }.sortedWith { a, b -> gradedOrder(a.second, b.second) }

    /** How many grades are unread -- "in this class", or everywhere (the badge). */
    fun newGradeCount(sectionId: String? = null): Int {
        if (sectionId == null) {
            // Grades of hidden classes don't count.
            Prefs.revision.intValue
            // The hidden set is built only from summaries held in memory. Unread grades of a
            // hidden class whose summary is not loaded still count toward the badge.
            val hidden = GradesLook.hidden().flatMap { grades[it]?.items.orEmpty().map(CourseGrade.Item::id) }.toSet()
            return gradeLog.keys.count { isNewGrade(it) && it !in hidden }
        }
        return grades[sectionId]?.items.orEmpty().count { isNewGrade(it.id) }
    }

    /** Most-recently-graded first. Items with no log entry sink to the bottom, newest-due first. */
    fun gradedOrder(a: CourseGrade.Item, b: CourseGrade.Item): Int {
        // Long.MIN_VALUE sinks entries with no log time. Due strings are compared as text, and a
        // null due, read as "", sorts last.
        val ta = gradeLog[a.id]?.at ?: Long.MIN_VALUE
        val tb = gradeLog[b.id]?.at ?: Long.MIN_VALUE
        return if (ta != tb) tb.compareTo(ta)
        else (b.due ?: "").compareTo(a.due ?: "")
    }

    /** Mark these grades read and save the log if anything changed. */
    fun markGradesSeen(ids: Iterable<String>) {
        var changed = false
        for (id in ids) {
            // Ids with no log entry are skipped.
            gradeLog[id]?.let { if (!it.seen) { gradeLog[id] = it.copy(seen = true); changed = true } }
        }
        if (changed) Cache.save("gradeLog", logSerializer, gradeLog.toMap())
    }

    fun markAllGradesSeen() = markGradesSeen(gradeLog.keys.toList())

    /** Log a fresh pull against the previous summary, save the log and notify about newly
     * graded items. `old` is null on a class's first pull, which records scores without
     * reporting them. */
    private fun noteNewGrades(sectionId: String, old: CourseGrade?, grade: CourseGrade) {
        val log = gradeLog.toMutableMap()
        val fresh = logGrades(log, old?.items, grade.items)
        gradeLog.putAll(log)
        Cache.save("gradeLog", logSerializer, gradeLog.toMap())
        val course = course(sectionId)
        // Grades of hidden classes are still logged, but no notification is sent for them.
        if (fresh.isNotEmpty() && course != null && sectionId !in GradesLook.hidden())
            Reminders.newGrades(course.shortTitle, fresh, old?.pct, grade.pct)
    }

    /** Refresh the grades of a few classes, rotating through them across calls. */
    suspend fun refreshSomeGrades(count: Int = 3) {
        val ids = classes.map { it.sectionId }
        if (ids.isEmpty()) return
        val key = "gradeRotation"
        // The stored counter only grows, and the modulo is applied on read. With 5 classes, a
        // stored 7 and count 3, this loads indices 2, 3 and 4, stores 10, and the next call starts
        // at 0.
        val start = Prefs.int(key) % ids.size
        val n = minOf(count, ids.size)
        twoAtATime((0 until n).map { ids[(start + it) % ids.size] }) { loadGrades(it) }
        Prefs.set(key, start + n)
    }

    // MARK: - toast

    fun showToast(s: String) { toast = s; scope.launch { delay(3000); if (toast == s) toast = null } }

    companion object {
        /** How long a grade stays "new" after it was first reported. */
        const val NEW_GRADE_DAYS = 7.0

        /** Diff a fresh pull against the log and the previous items, stamping changed scores.
         * Mutates only [log]. `old = null` records without reporting. */
        fun logGrades(log: MutableMap<String, GradeLogEntry>, old: List<CourseGrade.Item>?, new: List<CourseGrade.Item>, now: Date = Date()): List<CourseGrade.Item> {
            val prior = (old.orEmpty()).associate { it.id to it.earned }
            val fresh = mutableListOf<CourseGrade.Item>()
            for (item in new) {
                // Rows without a score are skipped and leave the log untouched.
                val score = item.earned ?: continue
                val known = log[item.id]
                if (known != null && known.earned == score) continue // unchanged
                // Newness is judged against the previous summary, not the log. With old = null
                // every score is logged as seen and keeps any earlier timestamp, so a first pull
                // never reports anything.
                val isNew = old != null && prior[item.id] != score // a score we hadn't seen → just recorded
                // A changed score is a fresh event (not yet seen); otherwise the entry is logged as seen.
                log[item.id] = GradeLogEntry(score, if (isNew) now.time else log[item.id]?.at, seen = !isNew)
                if (isNew) fresh.add(item)
            }
            return fresh
        }

        /** New = unseen *and* dated within [NEW_GRADE_DAYS]; a dateless entry is never new. */
        fun isNew(e: GradeLogEntry, now: Date = Date()): Boolean {
            if (e.seen) return false
            val at = e.at ?: return false
            // 7 days is 604,800,000 ms.
            return (now.time - at) < NEW_GRADE_DAYS * 24 * 3600 * 1000
        }

        /**
         * Volatile is needed so the unlocked read in get sees a fully built instance.
         */
        @Volatile private var instance: AppModel? = null

        /** The process-wide model; the first call must come from the main thread. */
        fun get(ctx: Context): AppModel = instance ?: synchronized(this) {
            instance ?: run {
                check(Looper.myLooper() == Looper.getMainLooper()) { "AppModel.get first call off the main thread" }
                // The app is set up before the model is built, because init reads Cache.
                DeweyApp.setUp(ctx.applicationContext)
                AppModel(ctx.applicationContext, false).also { instance = it }
            }
        }

        /** A fresh practice model; never the process-wide instance. */
        fun practice(ctx: Context): AppModel = AppModel(ctx.applicationContext, true)
    }
}
