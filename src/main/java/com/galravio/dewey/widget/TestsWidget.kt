package com.galravio.dewey.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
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

/**
 * Home-screen Tests widget: a countdown to the next upcoming test on the small
 * size, the upcoming tests (and latest grades on the large size) otherwise.
 * Tapping a test opens it; its checkbox toggles "studied".
 */
class TestsWidget : GlanceAppWidget() {

    /**
     * Glance composes Content once for each listed size and LocalSize reports that size, so the
     * 200dp checks below map each bucket to a layout: 110x110 takes the small branch, 250x110
     * shows the list without grades, and 250x250 also shows grades.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(110.dp, 110.dp),
            DpSize(250.dp, 110.dp),
            DpSize(250.dp, 250.dp),
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // This load runs before provideContent so the first composition has data even when latest
        // has not emitted yet.
        val initial = WidgetSnapshot.load()
        provideContent {
            // Each emission from latest triggers a recomposition, and a null value falls back to
            // the initially loaded snapshot.
            val snapshot by WidgetSnapshot.latest.collectAsState()
            Content(context, snapshot ?: initial)
        }
    }

    @Composable
    private fun Content(ctx: Context, s: WidgetSnapshot) {
        // now is read once per composition, so the test list and every countdown on screen use the
        // same instant.
        val now = Date()
        val size = LocalSize.current
        val accent = W.accent(s.accentHex)
        val tests = s.tests(now)

        // The whole widget opens the to-do link, while test rows, checkboxes and grade rows set
        // their own click actions.
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(W.bg)
                .cornerRadius(20.dp)
                .padding(12.dp)
                .clickable(W.open(ctx, "dewey://todo"))
        ) {
            // return@Column leaves only the Column's content lambda, so a signed-out user sees
            // just this line and no tests or grades.
            if (!s.signedIn) {
                Text("Open Dewey to sign in.", style = TextStyle(
                    color = W.secondary, fontSize = 14.sp, fontWeight = FontWeight.Medium))
                return@Column
            }

            // Of the three responsive sizes, only the 110dp-wide one is narrower than 200dp.
            if (size.width < 200.dp) {                // ── small: just the next test ──
                // The value is null only when tests is empty, which selects the placeholder text.
                val n = tests.firstOrNull()
                Text("NEXT TEST", style = TextStyle(
                    color = W.secondary, fontSize = 10.sp, fontWeight = FontWeight.Bold))
                if (n == null) {
                    Text("None coming up", style = TextStyle(
                        color = W.text, fontSize = 14.sp, fontWeight = FontWeight.Medium))
                } else {
                    Text(W.countdown(n.due, now), style = TextStyle(
                        color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold))
                    Text(n.title, style = TextStyle(
                        color = W.text, fontSize = 13.sp, fontWeight = FontWeight.Medium),
                        maxLines = 2)
                    Text(n.course, style = TextStyle(
                        color = W.secondary, fontSize = 11.sp), maxLines = 1)
                    // The small layout shows studied state as text only and offers no toggle.
                    Text(
                        if (n.marked) "Studied" else "Not studied",
                        style = TextStyle(
                            color = if (n.marked) accent else W.secondary,
                            fontSize = 11.sp, fontWeight = FontWeight.Medium),
                    )
                }
                return@Column
            }

            // ── medium / large: the upcoming tests, plus recent grades on the
            // taller large size ──
            Text("Tests", style = TextStyle(
                color = W.text, fontSize = 13.sp, fontWeight = FontWeight.Bold))
            // When the list is empty the forEach below draws no rows, so this message is the only
            // thing under the header.
            if (tests.isEmpty()) {
                Text("None coming up", style = TextStyle(
                    color = W.secondary, fontSize = 12.sp))
            }
            // At most three rows are drawn, so five tests show only the first three, with nothing
            // indicating the remaining two.
            tests.take(3).forEach { n ->
                Row(
                    modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp)
                        .clickable(W.open(ctx, "dewey://assignment/${n.id}")),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox has its own click action, which sends this test's id to
                    // ToggleDoneAction through idKey, and its icon and description follow
                    // n.marked.
                    Image(
                        provider = ImageProvider(if (n.marked) R.drawable.w_square_done else R.drawable.w_square),
                        contentDescription = if (n.marked) "Studied" else "Mark studied",
                        modifier = GlanceModifier.size(20.dp).clickable(
                            actionRunCallback<ToggleDoneAction>(
                                actionParametersOf(idKey to n.id))),
                    )
                    Spacer(GlanceModifier.width(8.dp))
                    // The weight lets the title fill whatever width is left, which keeps the
                    // countdown against the right edge. A long title is cut to one line.
                    Text(n.title, modifier = GlanceModifier.defaultWeight(),
                        style = TextStyle(color = W.text, fontSize = 13.sp,
                            fontWeight = FontWeight.Medium), maxLines = 1)
                    Text(W.countdown(n.due, now), style = TextStyle(
                        color = accent, fontSize = 11.sp, fontWeight = FontWeight.Medium))
                }
            }

            // Grades strip — only on the large size, only if there are any.
            if (size.height > 200.dp && s.grades.isNotEmpty()) {
                // The spacer separates the grades block from the test rows above it.
                Spacer(GlanceModifier.height(8.dp))
                Text("Latest grades", style = TextStyle(
                    color = W.text, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                // Unlike tests, grades have no take() limit, so every grade in the snapshot gets a
                // row, and each row opens the grades link.
                s.grades.forEach { g ->
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp)
                            .clickable(W.open(ctx, "dewey://grades")),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted column takes the free width, so the grade text sits at the
                        // right edge of each row.
                        Column(modifier = GlanceModifier.defaultWeight()) {
                            Text(g.title, style = TextStyle(
                                color = W.text, fontSize = 13.sp,
                                fontWeight = FontWeight.Medium), maxLines = 1)
                            Text(g.course, style = TextStyle(
                                color = W.secondary, fontSize = 11.sp), maxLines = 1)
                        }
                        Text(g.grade, style = TextStyle(
                            color = W.text, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                    }
                }
            }
        }
    }
}
