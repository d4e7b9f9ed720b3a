package com.galravio.dewey.store

import android.content.Context
import com.galravio.dewey.engine.Practice
import java.io.File
import java.util.Date
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The offline cache. Each key is one JSON blob holding `{savedAt, value}`; a failed write leaves the
 * previous blob in place. Everything lives under Context.getFilesDir()/cache, or
 * Context.getFilesDir()/cache-practice while practice mode is active.
 */
object Cache {
    @Serializable
    data class Entry<T>(
        val savedAt: Long, // epoch millis
        val value: T,
    )

    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * init must run before any other call; touching these first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var realDir: File
    private lateinit var practiceDir: File // practice mode's own scratch space (see Practice)
    /**
     * Resolved on every call, so switching practice mode redirects save, load and clear at once.
     */
    val dir: File get() = if (Practice.active) practiceDir else realDir

    fun init(ctx: Context) {
        realDir = File(ctx.filesDir, "cache").apply { mkdirs() }
        practiceDir = File(ctx.filesDir, "cache-practice").apply { mkdirs() }
    }

    /** Drop everything written while a practice run was active. */
    fun clearPractice() {
        practiceDir.deleteRecursively()
        practiceDir.mkdirs()
    }

    // Keys may contain '/', which can't appear in a file name.
    private fun file(key: String) = File(dir, "${key.replace("/", "_")}.json")

    fun <T> save(key: String, s: KSerializer<T>, value: T, at: Date = Date()) {
        // Failures are dropped silently here; saveRaw returns them instead.
        runCatching {
            val text = json.encodeToString(Entry.serializer(s), Entry(at.time, value))
            atomicWrite(file(key), text)
        }
    }

    /**
     * A missing file, bad JSON or a type mismatch all give null.
     */
    fun <T> load(key: String, s: KSerializer<T>): Pair<T, Date>? = runCatching {
        val e = json.decodeFromString(Entry.serializer(s), file(key).readText())
        e.value to Date(e.savedAt)
    }.getOrNull()

    fun saveDate(key: String, d: Date) = save(key, Long.serializer(), d.time)

    fun loadDate(key: String): Date? = load(key, Long.serializer())?.let { Date(it.first) }

    fun clear() {
        dir.deleteRecursively()
        dir.mkdirs()
    }

    // Raw-text variant, stored next to the JSON entries.
    fun saveRaw(key: String, text: String): Result<Unit> = runCatching {
        atomicWrite(file("$key.raw"), text)
    }

    fun loadRaw(key: String): Pair<String, Date>? {
        val f = file("$key.raw")
        if (!f.exists()) return null
        // The date is the file's modification time, not a stored savedAt.
        return runCatching { f.readText() to Date(f.lastModified()) }.getOrNull()
    }

    /** Write-to-temp-then-rename so a crash mid-write can't leave a half-written cache file. */
    fun atomicWrite(f: File, text: String) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        // If renaming onto an existing file fails, the old file is deleted and the rename retried;
        // between the two, a load finds no file.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
}
