package com.galravio.dewey.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.galravio.dewey.R
import java.util.Date

/** Home-screen To Do list, built with the glance primitives (Row/Column/Box/Image/Text).
 *  The row's main area opens the assignment; the leading checkbox toggles done/marked via
 *  [ToggleDoneAction]. */
class TodoWidget : GlanceAppWidget() {
    // Fill whatever cell size the launcher gives, so spacing adapts as the user resizes the widget.
    override val sizeMode = SizeMode.Exact

    /**
     * initial is loaded once per session and only serves until latest holds a non-null value;
     * after that every value pushed to latest replaces it and recomposes.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val initial = WidgetSnapshot.load()
        provideContent {
            val pushed: WidgetSnapshot? by WidgetSnapshot.latest.collectAsState()
            val snapshot = pushed ?: initial
            TodoContent(context, snapshot)
        }
    }

    /**
     * Draws one snapshot; every decision here is taken again on each recomposition, so size
     * changes and pushed snapshots both rebuild the whole layout.
     */
    @Composable
    private fun TodoContent(context: Context, snapshot: WidgetSnapshot) {
        // Taken once per composition so the header count, bucket grouping and due colouring all
        // compare against the same instant.
        val now = Date()
        // Allocated footprint Exact mode gives us, so spacing tracks the widget's size.
        val size = LocalSize.current
        // accent colours only the due text of rows that are not yet past due.
        val accent = W.accent(snapshot.accentHex)
        val items = snapshot.items

        // The root click target opens the To Do link, so taps outside the icons and title areas
        // still lead into the app.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(W.bg)
                .cornerRadius(20.dp)
                .padding(12.dp)
                .clickable(W.open(context, "dewey://todo")),
        ) {
            // Header — title + a plain count meta.
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("To Do", style = TextStyle(color = W.text, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                // The weighted spacer takes the free width, pushing the count to the trailing
                // edge.
                Spacer(GlanceModifier.defaultWeight())
                // Marked items are excluded, so 3 overdue items with 1 marked shows "2 late"; at
                // zero the header falls back to the open count.
                val late = snapshot.overdue(now.time).count { !it.marked }
                if (late > 0) {
                    Text("$late late", style = TextStyle(color = W.late, fontSize = 12.sp, fontWeight = FontWeight.Medium))
                } else {
                    // Counts every unmarked item in the snapshot, not just the rows that fit
                    // below.
                    Text("${items.count { !it.marked }}", style = TextStyle(color = W.secondary, fontSize = 12.sp))
                }
            }
            Spacer(GlanceModifier.height(6.dp))

            // Sign-in is checked before emptiness, so a signed-out snapshot shows the sign-in
            // prompt even when it has no items.
            if (!snapshot.signedIn) {
                Text("Open Dewey to sign in.", style = TextStyle(color = W.secondary, fontSize = 14.sp, fontWeight = FontWeight.Medium))
            } else if (items.isEmpty()) {
                Text("Nothing due. Nice.", style = TextStyle(color = W.secondary, fontSize = 14.sp, fontWeight = FontWeight.Medium))
            } else {
                // Fit as many rows as the allocated height allows, between 1 and 12.
                val maxRows = ((size.height.value - 48) / 34).toInt().coerceIn(1, 12)
                // Remembers the previous row's bucket so a header is emitted only when the bucket
                // changes; a bucket that reappears after a different one gets a second header.
                var lastBucket: W.Bucket? = null
                // maxRows worked through: at 250dp tall, (250 - 48) / 34 = 5.94, truncated to 5
                // rows; at 60dp the result is 0 and is raised to 1; at 500dp it is 13 and is
                // capped at 12. Items beyond that are not shown.
                items.take(maxRows).forEach { a ->
                    val bucket = W.bucket(a.due, now)
                    // Bucket headers are only shown on a larger widget; a small one stays flat.
                    val showHeaders = size.height > 180.dp
                    // Headers need a height above 180dp; below that the list stays a flat run of
                    // rows with no labels.
                    if (showHeaders && bucket != lastBucket) {
                        Text(
                            bucket.label,
                            modifier = GlanceModifier.padding(top = 4.dp),
                            style = TextStyle(
                                color = if (bucket == W.Bucket.LATE) W.late else W.secondary,
                                fontSize = 10.sp, fontWeight = FontWeight.Bold,
                            ),
                        )
                        lastBucket = bucket
                    }
                    // Rows are a fixed 32dp tall. The trailing due text turns late-coloured only
                    // when due is before now; a null due is treated as Long.MAX_VALUE, so it never
                    // counts as late.
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().height(32.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Leading toggle: hollow circle on homework, hollow square on tests; a
                        // marked row shows the filled done glyph (circle-check / square-check).
                        val icon = if (a.isTest) {
                            // Tests use the square glyph pair, marked or not.
                            if (a.marked) R.drawable.w_square_done else R.drawable.w_square
                        } else {
                            // Every other item uses the circle glyph pair.
                            if (a.marked) R.drawable.w_circle_done else R.drawable.w_circle
                        }
                        // Only this 22dp icon runs ToggleDoneAction, passing the item id under
                        // idKey; the description switches between "Done" and "Mark done" with the
                        // marked state.
                        Image(
                            provider = ImageProvider(icon),
                            contentDescription = if (a.marked) "Done" else "Mark done",
                            modifier = GlanceModifier
                                .size(22.dp)
                                .clickable(actionRunCallback<ToggleDoneAction>(actionParametersOf(idKey to a.id))),
                        )
                        // Fixed gap so the title column starts at the same offset on every row.
                        Spacer(GlanceModifier.width(8.dp))
                        // Title + course. The whole title area opens the assignment. Tests get a
                        // small squared "Test" tag.
                        Column(
                            modifier = GlanceModifier.defaultWeight().clickable(
                                W.open(context, "dewey://assignment/${a.id}"),
                            ),
                        ) {
                            // Keeps the optional tag and the title on one line, centred vertically
                            // against each other.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (a.isTest) {
                                    // The tag is drawn only for tests, ahead of the title.
                                    Box(
                                        modifier = GlanceModifier
                                            .background(W.tagBg)
                                            .cornerRadius(3.dp)
                                            .padding(horizontal = 3.dp),
                                    ) { Text("Test", style = TextStyle(color = W.tagText, fontSize = 9.sp, fontWeight = FontWeight.Medium)) }
                                    // Gap between the tag and the title, present only when the tag
                                    // is.
                                    Spacer(GlanceModifier.width(4.dp))
                                }
                                // Marked items dim to the secondary colour; one line only, so long
                                // titles never push the row past its fixed height.
                                Text(
                                    a.title,
                                    style = TextStyle(
                                        color = if (a.marked) W.secondary else W.text,
                                        fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                    ),
                                    maxLines = 1,
                                )
                            }
                            // Course caption under the title, only on a wide widget and when set.
                            if (size.width > 200.dp && a.course.isNotEmpty()) {
                                // Shown only when the widget is wider than 200dp and the course
                                // string is not empty.
                                Text(a.course, style = TextStyle(color = W.secondary, fontSize = 11.sp), maxLines = 1)
                            }
                        }
                        // Its due text sits at the trailing edge.
                        Text(
                            W.short(a.due, now),
                            style = TextStyle(color = if ((a.due ?: Long.MAX_VALUE) < now.time) W.late else accent, fontSize = 11.sp),
                        )
                    }
                }
            }
        }
    }
}
