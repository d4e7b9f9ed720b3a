/*
 * Typed getters and setters over one SharedPreferences file. Every write goes through edit, which
 * applies the change and then bumps revision. While sp is null, reads fall back to their defaults
 * and writes do nothing.
 */
package com.galravio.dewey.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.util.Date

/**
 * The app's settings and small state, in one SharedPreferences file. Every set bumps [revision],
 * so Compose views that read it recompose. Before [init] reads give their defaults and sets are
 * dropped.
 */
object Prefs {
    /**
     * Null until init; the null-safe calls on it turn reads into defaults and writes into no-ops.
     */
    private var sp: SharedPreferences? = null

    /** Bumped by every set; read it to follow setting changes. */
    val revision: MutableIntState = mutableIntStateOf(0)

    val ready: Boolean get() = sp != null

    fun init(ctx: Context) { sp = ctx.getSharedPreferences("dewey", Context.MODE_PRIVATE) }

    /**
     * Gives false before init, because a null contains result does not equal true.
     */
    fun has(key: String): Boolean = sp?.contains(key) == true
    fun bool(key: String, default: Boolean = false): Boolean = sp?.getBoolean(key, default) ?: default
    fun int(key: String, default: Int = 0): Int = sp?.getInt(key, default) ?: default
    fun string(key: String): String? = sp?.getString(key, null)

    /** A list kept in order, one entry a line. */
    fun strings(key: String): List<String> = string(key)?.split("\n")?.filter { it.isNotEmpty() }.orEmpty()

    /**
     * The contains check tells a stored 0, the epoch, apart from an absent key, which gives null.
     */
    fun date(key: String): Date? = sp?.takeIf { it.contains(key) }?.getLong(key, 0L)?.let { Date(it) }

    fun setDate(key: String, d: Date) = edit { putLong(key, d.time) }

    /** A null value removes the key. */
    fun set(key: String, v: String?) = edit { if (v == null) remove(key) else putString(key, v) }
    fun set(key: String, v: Boolean) = edit { putBoolean(key, v) }
    fun set(key: String, v: Int) = edit { putInt(key, v) }
    /**
     * Joined with newlines, and strings drops empty entries on read, so ["a", "", "b"] reads back
     * as ["a", "b"]; an entry holding a newline reads back as several.
     */
    fun set(key: String, v: List<String>) = edit { putString(key, v.joinToString("\n")) }

    private fun edit(change: SharedPreferences.Editor.() -> Unit) {
        val p = sp ?: return
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        p.edit().apply(change).apply()
        // Bumped after every write, even when the value did not change.
        revision.intValue++
    }
}
