package com.galravio.dewey.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.FeedPost
import com.galravio.dewey.engine.GroupPost
import com.galravio.dewey.engine.MessageList
import com.galravio.dewey.engine.MessageThread
import com.galravio.dewey.engine.Notice
import com.galravio.dewey.engine.NoticeList
import com.galravio.dewey.engine.jsonArgs
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import java.util.Date

/** The Inbox: teacher and school messages, notices, and posts from student
 *  groups. UI-observable. Older items page in on request (the engine
 *  paginates). Messages from my classes are "teacher", the rest are "school". */
class Inbox {
    var threads by mutableStateOf<List<MessageThread>>(emptyList())
    var notices by mutableStateOf<List<Notice>>(emptyList())
    var posts by mutableStateOf<List<GroupPost>>(emptyList())
    var asOf by mutableStateOf<Date?>(null)
    var error by mutableStateOf<EngineError?>(null)
    var loading by mutableStateOf(false)
    var hasOlderMessages by mutableStateOf(true); private set
    var hasOlderNotices by mutableStateOf(true); private set
    private var seen by mutableStateOf(Prefs.strings(SEEN_KEY).toSet())

    private var messagePage = 0
    private var noticePage = 0
    private var loadingOlderMessages = false
    private var loadingOlderNotices = false

    init {
        Cache.load("inbox-messages", ListSerializer(MessageThread.serializer()))?.let { (t, d) ->
            threads = t; asOf = d
        }
        Cache.load("inbox-notices", ListSerializer(Notice.serializer()))?.let { (t, _) -> notices = t }
        Cache.load("inbox-posts", ListSerializer(GroupPost.serializer()))?.let { (t, _) -> posts = t }
    }

    companion object {
        /** Pref key for [markRead]: whether messages get marked read. */
        const val MARK_READ_KEY = "markMessagesRead"
        private const val SINCE_KEY = "inboxSince"
        private const val SEEN_KEY = "inboxSeen"
        private const val KNOWN_MESSAGES_KEY = "inboxKnownMessages"
        private const val KNOWN_NOTICES_KEY = "inboxKnownNotices"

        val markRead get() = Prefs.bool(MARK_READ_KEY, default = true)

        enum class Kind { TEACHER, SCHOOL }

        /** A thread is from a person if it belongs to one of my classes, else from
         *  the school. A class matches on "{title}: {sectionTitle}", the exact
         *  title, or the "{title}:" prefix. A missing or blank group counts as
         *  a teacher thread. */
        fun kind(group: String?, classes: List<Course>): Kind {
            val g = group?.trim()
            // A null, empty or whitespace-only group counts as a teacher thread and skips the
            // class match.
            if (g.isNullOrEmpty()) return Kind.TEACHER  // a DM
            // The prefix test matches any section of a class title. "Math: B" is a teacher thread
            // for a class titled "Math" whatever its section.
            val mine = classes.any { c ->
                g == "${c.title}: ${c.sectionTitle}" ||
                    g == c.title || g.startsWith("${c.title}:") }
            return if (mine) Kind.TEACHER else Kind.SCHOOL
        }

        /** Records the given ids as known (keeping the last 300) and returns the
         *  ones not known before — empty on the first sight of this key. */
        private fun unknown(ids: List<String>, key: String): Set<String> {
            // On the first call for a key, every id is recorded but nothing is reported. Only
            // later calls return ids.
            val bootstrap = !Prefs.has(key)
            val known = Prefs.strings(key).toMutableList()
            val unknown = ids.filterNot { known.contains(it) }
            known.addAll(unknown)
            // Only the newest 300 ids are kept. If 310 are known, the first 10 are dropped and
            // would count as unknown if they show up again.
            Prefs.set(key, known.takeLast(300))
            return if (bootstrap) emptySet() else unknown.toSet()
        }
    }

    /** Messages from people in my classes. */
    fun teacherThreads(classes: List<Course>) = threads.filter { kind(it.group, classes) == Kind.TEACHER }

    /** Messages from the school (groups, mentor, admin) — not a person. */
    fun schoolThreads(classes: List<Course>) = threads.filter { kind(it.group, classes) == Kind.SCHOOL }

    /** Notices tied to an enrolled class, plus grade-posting alerts. */
    fun classNotices(classes: List<Course>): List<Notice> {
        // Grade notices always count as class notices. Other notices need a sectionId in the
        // enrolled set, so a null sectionId never qualifies.
        val enrolled = classes.map { it.sectionId }.toSet()
        return notices.filter { it.type == "grade" || (it.sectionId?.let { id -> enrolled.contains(id) } ?: false) }
    }

    /** Notices not attributable to one enrolled class. */
    fun otherNotices(classes: List<Course>): List<Notice> {
        val tied = classNotices(classes).map { it.key }.toSet()
        // Filters by key, so a notice sharing a key with a class notice is also left out.
        return notices.filter { it.key !in tied }
    }

    // "New": not seen here, and either unread or newer than the date the
    // inbox first loaded.
    fun isNew(t: MessageThread): Boolean =
        t.id !in seen && (t.unread == true || (Prefs.date(SINCE_KEY)?.let { since ->
            t.time?.after(since) ?: false } ?: false))

    fun newCount(): Int = threads.count { isNew(it) }

    fun markSeen(id: String) {
        if (id in seen) return
        seen = seen + id
        // The in-memory set keeps growing. Only the stored copy is cut to the newest 500 ids.
        Prefs.set(SEEN_KEY, seen.toList().takeLast(500))
    }

    suspend fun refresh(m: AppModel, notify: Boolean = false) {
        // A second refresh while one is running returns at once rather than queueing.
        if (loading) return
        loading = true
        try {
            // If either call fails, coroutineScope cancels the other and rethrows. Neither list is
            // applied and the since-date is not set.
            val lists = coroutineScope {
                val threadJob = async { m.engine.callRaw("messages", jsonArgs(mapOf("page" to 0))).decode(MessageList.serializer(), "messages") }
                val noticeJob = async { m.engine.callRaw("notifications", jsonArgs(mapOf("page" to 0))).decode(NoticeList.serializer(), "notifications") }
                threadJob.await() to noticeJob.await()
            }
            val (list, noticeList) = lists
            // Bootstrap the seen-since date the first time the inbox loads.
            if (!Prefs.has(SINCE_KEY)) Prefs.setDate(SINCE_KEY, Date())
            threads = list.threads
            notices = noticeList.items
            messagePage = 0
            noticePage = 0
            // When the engine omits hasMore, a non-empty first page is taken to mean older pages
            // exist.
            hasOlderMessages = list.hasMore ?: list.threads.isNotEmpty()
            hasOlderNotices = noticeList.hasMore ?: noticeList.items.isNotEmpty()
            asOf = Date()
            error = null
            Cache.save("inbox-messages", ListSerializer(MessageThread.serializer()), threads)
            Cache.save("inbox-notices", ListSerializer(Notice.serializer()), notices)
            refreshPosts(m)

            // Reminders from this load: new/unread messages, new course materials.
            // Known-before tracking starts here, so pre-existing ones stay quiet.
            val classes = m.classes
            // This runs even when notify is false, so a quiet refresh still records ids as known.
            // A later notifying refresh won't remind about them.
            val newMessages = unknown(teacherThreads(classes).map { it.id }, KNOWN_MESSAGES_KEY)
            val newMaterials = unknown(classNotices(classes).filter { it.type == "material" }.map { it.key }, KNOWN_NOTICES_KEY)
            if (notify) {
                // A thread must be both unknown before this load and still new, so seen or
                // already-read threads stay quiet.
                Reminders.newMessages(teacherThreads(classes).filter { it.id in newMessages && isNew(it) })
                Reminders.newMaterials(notices.filter { it.key in newMaterials })
            }
        } catch (e: EngineError) {
            error = e
        } catch (e: Exception) {
            error = EngineError.Js(e.message ?: e.toString())
        } finally {
            loading = false
        }
    }

    /** Student-group feeds — one engine call per non-class course, each
     *  swallowed on failure. Results are keyed by section so a failed fetch
     *  keeps that group's last posts, and a group that has left the list stops
     *  contributing. */
    private suspend fun refreshPosts(m: AppModel) {
        // A non-class course that shares a sectionId with a class is treated as a class and not
        // fetched as a group.
        val classIds = m.courses.filter { it.isClass }.map { it.sectionId }.toSet()
        val groups = m.courses.filter { it.sectionId !in classIds }
        // Starts from the current posts, so a section whose fetch fails keeps its earlier posts.
        val got = posts.groupBy { it.sectionId }.toMutableMap()
        for (group in groups) {
            val fetched = runCatching {
                m.engine.callRaw("feed", jsonArgs(mapOf("sectionId" to group.sectionId, "page" to 0)))
                    .decode(ListSerializer(FeedPost.serializer()), "feed")
            }.getOrNull()
            if (fetched != null) {
                got[group.sectionId] = fetched.map { GroupPost(group.shortTitle, group.sectionId, it) }
            }
        }
        val current = groups.map { it.sectionId }.toSet()
        posts = got.filterKeys { it in current }.values.flatten()
            .sortedByDescending { it.`when`?.time ?: Long.MIN_VALUE }
        Cache.save("inbox-posts", ListSerializer(GroupPost.serializer()), posts)
    }

    /** Messages-tab bottom affordance. */
    suspend fun loadOlderMessages(m: AppModel) {
        // Paging is blocked during refresh, because refresh resets the page counters to 0.
        if (loading || loadingOlderMessages || !hasOlderMessages) return
        loadingOlderMessages = true
        try {
            val next = m.engine.callRaw("messages", jsonArgs(mapOf("page" to messagePage + 1)))
                .decode(MessageList.serializer(), "messages")
            val seen = threads.map { it.id }.toSet()
            val fresh = next.threads.filter { it.id !in seen }
            threads = threads + fresh
            // The page advances only after a successful decode, so a failed call retries the same
            // page.
            messagePage++
            hasOlderMessages = fresh.isNotEmpty() && (next.hasMore ?: true)
            error = null
        } catch (e: EngineError) {
            error = e
        } catch (e: Exception) {
            error = EngineError.Js(e.message ?: e.toString())
        } finally {
            loadingOlderMessages = false
        }
    }

    /** Separate notice pagination: an exhausted older-notice endpoint must not
     *  disable message pagination or vice versa. */
    suspend fun loadOlderNotices(m: AppModel) {
        if (loading || loadingOlderNotices || !hasOlderNotices) return
        loadingOlderNotices = true
        try {
            val next = m.engine.callRaw("notifications", jsonArgs(mapOf("page" to noticePage + 1)))
                .decode(NoticeList.serializer(), "notifications")
            val seen = notices.map { it.key }.toSet()
            val fresh = next.items.filter { it.key !in seen }
            notices = notices + fresh
            noticePage++
            hasOlderNotices = fresh.isNotEmpty() && (next.hasMore ?: true)
            error = null
        } catch (e: EngineError) {
            error = e
        } catch (e: Exception) {
            error = EngineError.Js(e.message ?: e.toString())
        } finally {
            loadingOlderNotices = false
        }
    }

    fun clear() {
        // Seen ids, error and the stored known/since keys are left as they are.
        threads = emptyList(); notices = emptyList(); posts = emptyList(); asOf = null
        messagePage = 0; noticePage = 0
        hasOlderMessages = true; hasOlderNotices = true
    }
}

/** Decodes an engine reply, naming the call in the parse error. */
private fun <T> JsonElement.decode(strategy: DeserializationStrategy<T>, method: String): T =
    try {
        // Keys are passed through EngineJson.camel before decoding.
        EngineJson.json.decodeFromJsonElement(strategy, EngineJson.camel(this))
    } catch (e: Exception) {
        // Any decode failure becomes EngineError.Parse, so callers catch it as an EngineError.
        throw EngineError.Parse("decode $method: ${e.message}")
    }
