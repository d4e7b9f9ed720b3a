package com.galravio.dewey.widget

import com.galravio.dewey.store.Cache
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.Prefs
import kotlinx.serialization.Serializable
import java.util.Date

/**
 * State the widgets render from, stored as JSON in [Prefs].
 */
@Serializable
data class WidgetSnapshot(
    val items: List<WidgetItem> = emptyList(),
    val updatedAt: Long = 0,
    val signedIn: Boolean = false,
    val accentHex: String = "#1D5EA8",
    val grades: List<WidgetGrade> = emptyList()
) {
    /**
     * A null due counts as Long.MAX_VALUE, so undated items are never overdue; together with
     * upcoming this splits items into two disjoint sets.
     */
    fun overdue(now: Long) = items.filter { (it.due ?: Long.MAX_VALUE) < now }
    fun upcoming(now: Long) = items.filter { (it.due ?: Long.MAX_VALUE) >= now }
    fun tests(now: Date): List<WidgetItem> {
        val start = Fmt.startOfDay(now).time
        // Cuts at start of day, so tests due earlier today still show.
        return items.filter { it.isTest && (it.due ?: Long.MAX_VALUE) >= start }
    }

    companion object {
        private const val KEY = "widgetSnapshot"

        /** Falls back to an empty snapshot when nothing is stored or decoding fails. */
        fun load(): WidgetSnapshot = runCatching {
            Cache.json.decodeFromString(serializer(), Prefs.string(KEY) ?: "")
        }.getOrNull() ?: WidgetSnapshot()

        /**
         * Stays null until the first save; load does not publish to it.
         */
        val latest = kotlinx.coroutines.flow.MutableStateFlow<WidgetSnapshot?>(null)

        /** Persists and immediately updates the live state flow. */
        fun save(s: WidgetSnapshot) {
            Prefs.set(KEY, Cache.json.encodeToString(serializer(), s))
            latest.value = s
        }
    }
}
