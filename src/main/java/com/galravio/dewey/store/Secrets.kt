/*
 * String values such as tokens, in a private SharedPreferences file of their own, apart from
 * Prefs, where setting null deletes the key.
 */
package com.galravio.dewey.store

import android.content.Context
import android.content.SharedPreferences

/** Tokens (the neo-plan token), kept apart from [Prefs] in their own private file. */
object Secrets {
    /**
     * lateinit: init must run before get or set, or they throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) { sp = ctx.getSharedPreferences("dewey-secrets", Context.MODE_PRIVATE) }

    fun get(key: String): String? = sp.getString(key, null)

    /** A null value deletes the key. */
    fun set(key: String, v: String?) { sp.edit().apply { if (v == null) remove(key) else putString(key, v) }.apply() }
}
