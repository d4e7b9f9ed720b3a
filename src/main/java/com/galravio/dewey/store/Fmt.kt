package com.galravio.dewey.store

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Dates and numbers, formatted for display.
 *
 * Dates arrive as offset timestamps or instants ([date]) or wall-clock strings
 * ([wallDate]); display is always in [zone], the device zone by default.
 */
object Fmt {
    /**
     * This is mutable: changing it shifts every later parse of wall-clock strings and every
     * displayed date.
     */
    var zone: ZoneId = ZoneId.systemDefault()

    /** Parse an offset timestamp ("2025-09-05T14:30:00+08:00") or, failing that, an
     *  ISO instant ("2025-09-05T14:30:00Z"). Null if missing, empty or unparseable. */
    fun date(s: String?): Date? {
        if (s.isNullOrEmpty()) return null
        return runCatching { Date.from(OffsetDateTime.parse(s).toInstant()) }
            .recoverCatching { Date.from(Instant.parse(s)) }
            .getOrNull()
    }

    /** ISO-8601 with offset, in [zone]. */
    fun iso(d: Date): String =
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(d.toInstant().atZone(zone).toOffsetDateTime())

    /**
     * Parse a wall-clock date in [zone]: a date-time such as "2025-09-26T13:45"
     * (read up to the minute) or a bare date such as "2025-09-26", which parses to
     * that day's midnight. Null if missing or unparseable.
     */
    fun wallDate(s: String?): Date? {
        // An empty or malformed string fails to parse and yields null through runCatching.
        if (s == null) return null
        return runCatching {
            // Over 10 chars means a time part. take(16) keeps only up to the minute, so
            // "2025-09-26T13:45:30Z" is read as 13:45 in [zone] and any offset is ignored.
            if (s.length > 10) Date.from(LocalDateTime.parse(s.take(16)).atZone(zone).toInstant())
            else Date.from(LocalDate.parse(s).atStartOfDay(zone).toInstant())
        }.getOrNull()
    }

    // Formatters cached by pattern; DateTimeFormatter is immutable and safe to
    // share across threads.
    private val formatters = ConcurrentHashMap<String, DateTimeFormatter>()

    /**
     * Locale.US keeps month names, weekdays and AM/PM in English whatever the device language.
     */
    private fun f(p: String): DateTimeFormatter =
        formatters.getOrPut(p) { DateTimeFormatter.ofPattern(p, Locale.US) }

    /**
     * "3:05 PM" displays as "3:05 pm".
     */
    private fun fmt(p: String, d: Date): String {
        return f(p).format(d.toInstant().atZone(zone))
            .replace("AM", "am").replace("PM", "pm")
    }

    fun time(d: Date): String = fmt("h:mm a", d)
    fun weekdayTime(d: Date): String = fmt("EEE h:mm a", d)
    fun dayTime(d: Date): String = fmt("EEE MMM d, h:mm a", d)
    fun header(d: Date): String = fmt("EEEE, MMM d", d)
    fun short(d: Date): String = fmt("MMM d", d)
    /** Weekday abbreviation — "Mon". */
    fun weekday(d: Date): String = fmt("EEE", d)
    /** Day-of-month number — "3", no padding. */
    fun dayNumber(d: Date): String = fmt("d", d)

    /** The local calendar date (used for day grouping and "same day" tests). */
    fun localDate(d: Date): LocalDate = d.toInstant().atZone(zone).toLocalDate()

    /**
     * Midnight is taken in [zone], so it follows that zone's daylight-saving rules.
     */
    fun startOfDay(d: Date): Date = Date.from(localDate(d).atStartOfDay(zone).toInstant())

    /**
     * Adding days on the zoned time keeps the wall-clock hour, so a day across a DST change is not
     * always 24 h.
     */
    fun addDays(d: Date, n: Int): Date =
        Date.from(d.toInstant().atZone(zone).plusDays(n.toLong()).toInstant())

    fun sameDay(a: Date, b: Date): Boolean = localDate(a) == localDate(b)

    /** Calendar days from `from` to `to`, counted by local date alone. */
    fun daysBetween(from: Date, to: Date): Int =
        ChronoUnit.DAYS.between(localDate(from), localDate(to)).toInt()

    /** The given hour and minute on the same calendar day as [day]. */
    fun atHour(day: Date, hour: Int, minute: Int = 0): Date =
        Date.from(localDate(day).atTime(hour, minute).atZone(zone).toInstant())

    fun due(d: Date?, now: Date = Date()): String {
        if (d == null) return "No due date"
        if (sameDay(d, now)) return "Today, ${time(d)}"
        if (sameDay(d, addDays(now, 1))) return "Tomorrow, ${time(d)}"
        // These are counted by local date, not elapsed hours. Day 1 was already caught as
        // Tomorrow, and past dates give negatives and fall to the full date.
        val days = daysBetween(now, d)
        if (days in 1..6) return fmt("EEE, h:mm a", d)
        return dayTime(d)
    }

    /** How long ago a moment was — "just now", "3 min ago", "4 h ago", then the date. */
    fun ago(d: Date, now: Date = Date()): String {
        // A moment in the future gives a negative value and shows "just now".
        val s = (now.time - d.time) / 1000.0
        return when {
            s < 60 -> "just now"
            // Values truncate: 119 s reads "1 min ago".
            s < 3600 -> "${(s / 60).toInt()} min ago"
            s < 86_400 -> "${(s / 3600).toInt()} h ago"
            else -> short(d)
        }
    }

    fun pct(p: Double?, digits: Int = 1): String {
        if (p == null) return "—"
        // pct(87.456) gives "87.5%"; with digits = 0 it gives "87%".
        return String.format(Locale.US, "%.${digits}f%%", p)
    }

    /** A score/points figure: "12", "12.5", "—" if absent. */
    fun num(n: Double?): String {
        if (n == null) return "—"
        // Whole values print bare: 12.0 gives "12". Past 1e15 they use the %.2f path instead.
        if (n == Math.rint(n) && abs(n) < 1e15) return n.roundToLong().toString()
        // Two decimals, then trailing zeros and the dot are trimmed: 12.50 gives "12.5" and 9.999
        // gives "10".
        return String.format(Locale.US, "%.2f", n).trimEnd('0').trimEnd('.')
    }

    /** A signed change: "+2.30%", "−1.10%". Empty if absent. */
    fun signed(d: Double?): String {
        if (d == null) return ""
        // The 0.005 cut matches %.2f rounding, so -0.004 shows "+0.00%" rather than a minus zero.
        val sign = if (d <= -0.005) "−" else "+" // U+2212 minus
        return sign + String.format(Locale.US, "%.2f%%", abs(d))
    }

    /**
     * Anything under 0.005 rounds to 0.00 at two decimals, the same cut [signed] uses.
     */
    fun unmoved(d: Double): Boolean = abs(d) < 0.005
}
