/*
 * Holds the shared widget styling and date helpers. The color pairs are Glance day/night
 * providers, so the widget shows the right shade in each mode. Accent colors get a night variant
 * that is either fixed or computed. The due-date helpers measure whole days through days(), so
 * bucketing, short labels and countdowns agree on what today, tomorrow and this week mean.
 */
package com.galravio.dewey.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.color.ColorProvider as DayNight
import androidx.glance.unit.ColorProvider
import com.galravio.dewey.MainActivity
import com.galravio.dewey.store.Fmt
import java.util.Date

object W {
    // Day/night color pairs for the widgets.
    val bg = DayNight(Color(0xFFFFFFFF), Color(0xFF1C1C1E))
    val text = DayNight(Color(0xFF15191D), Color(0xFFF2F2F7))
    val secondary = DayNight(Color(0xFF4F5761), Color(0xFFC1C5CC))
    val late = DayNight(Color(0xFFA63A0B), Color(0xFFFF8A5C))
    val tagBg = DayNight(Color(0xFF15191D), Color(0xFFF2F2F7))
    val tagText = DayNight(Color(0xFFFFFFFF), Color(0xFF1C1C1E))

    /**
     * Color.parseColor throws IllegalArgumentException on a bad string; one exact hex gets a fixed
     * night shade, and every other hex gets lighten().
     */
    fun accent(hex: String): ColorProvider {
        val c = Color(android.graphics.Color.parseColor(hex))
        val night = if (hex == "#1D5EA8") Color(android.graphics.Color.parseColor("#9DC0EA"))
        else lighten(c)
        return DayNight(c, night)
    }

    /**
     * Keeps the hue, scales saturation to 60% and sets value to full, so HSV (210, 0.8, 0.66)
     * becomes (210, 0.48, 1.0); the result is always opaque.
     */
    private fun lighten(c: Color): Color {
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(
            android.graphics.Color.argb(255, (c.red * 255).toInt(), (c.green * 255).toInt(), (c.blue * 255).toInt()),
            hsv
        )
        hsv[1] *= 0.6f; hsv[2] = 1f
        return Color(android.graphics.Color.HSVToColor(hsv))
    }

    /**
     * A null date maps to 99, which lands in the far-future branches of the callers.
     */
    fun days(d: Long?, now: Date): Int = if (d != null) Fmt.daysBetween(now, Date(d)) else 99

    /**
     * The past check comes first, so an earlier time today counts as LATE, not TODAY; for example
     * 3 days gives WEEK and 7 gives LATER.
     */
    fun bucket(d: Long?, now: Date): Bucket {
        if (d == null) return Bucket.LATER
        if (d < now.time) return Bucket.LATE
        val days = days(d, now)
        return when { days == 0 -> Bucket.TODAY; days == 1 -> Bucket.TOMORROW; days in 2..6 -> Bucket.WEEK; else -> Bucket.LATER }
    }

    /**
     * For a past date, the same day shows "Was due" with the time and older dates show a day
     * count; future dates show the time for today or tomorrow, the weekday within a week, and the
     * short date after that.
     */
    fun short(d: Long?, now: Date): String {
        if (d == null) return ""
        val date = Date(d)
        if (d < now.time) {
            val n = Fmt.daysBetween(date, now)
            return if (n == 0) "Was due ${Fmt.time(date)}" else "$n d late"
        }
        val n = days(d, now)
        return when { n == 0 || n == 1 -> Fmt.time(date); n < 7 -> Fmt.weekday(date); else -> Fmt.short(date) }
    }

    fun countdown(d: Long?, now: Date): String {
        val n = days(d, now)
        return when (n) { 0 -> "today"; 1 -> "tomorrow"; else -> "in $n days" }
    }

    /**
     * Starts MainActivity with ACTION_VIEW and passes the link as the intent's data URI.
     */
    fun open(ctx: Context, link: String): Action {
        val intent = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(link))
        return actionStartActivity(intent)
    }

    /**
     * label is the display text, which differs from the name only for WEEK.
     */
    enum class Bucket(val label: String) { LATE("LATE"), TODAY("TODAY"), TOMORROW("TOMORROW"), WEEK("THIS WEEK"), LATER("LATER") }
}
