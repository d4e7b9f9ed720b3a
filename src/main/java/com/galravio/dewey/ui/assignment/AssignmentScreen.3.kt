package com.galravio.dewey.ui.assignment

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.HighlightOff
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galravio.dewey.R
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.engine.SubmissionStatus
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import java.util.Date

/**
 * Draws one assignment's hand-in card: the due date and where to hand it in, a status block for
 * each Kind, an overdue picture and an optional class band and stamp. At large font scales the
 * layout drops to a single column.
 */
@Composable
private fun SubmissionCard(
    kind: Kind,
    a: Assignment,
    status: SubmissionStatus?,
    checkedAt: Date?,
    item: ItemState?,
) {
    val vm = model
    vm.revision.intValue // read so the card recomposes when the store changes
    val vm2 = model
    // Uses the assignment's own due date when Fmt.date can format it, otherwise falls back to the
    // item's due. Both may be null.
    val due = Fmt.date(a.due) ?: item?.due

    // A null stamp means no stamp is drawn in either layout.
    val stamp = stamp(kind, a, item, due)
    // At 1.6x font scale or more, the TURN IN column is dropped and the stamp moves inside the
    // card.
    val big = LocalDensity.current.fontScale >= 1.6f
    // Class colour for the band across the card's top, if the item has a section.
    val spine = item?.sectionId?.let { classColor(it) }
    val inkRule = C.text
    val lineColor = C.divider

    // The 36dp top padding makes room for the stamp, which is pulled up by the same 36dp. The
    // large layout needs none because the stamp sits inside the card.
    Box(Modifier.fillMaxWidth().padding(top = if (big) 0.dp else 36.dp), contentAlignment = Alignment.TopStart) {
        Card(radius = 16.dp) {
            // At large font scales the stamp leads the card instead of sitting on its corner.
            if (big && stamp != null) {
                DueStamp(stamp, tilt = false)
                Spacer(Modifier.height(Theme.Space.m))
            }

            // Ruled label row: DATE DUE | TURN IN
            Row(
                Modifier.fillMaxWidth().drawBehind {
                    // drawBehind comes before the padding, so the rule is drawn at the padded
                    // bottom, 6dp below the label text.
                    drawLine(inkRule, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.5.dp.toPx())
                }.padding(bottom = 6.dp),
            ) {
                Text(
                    "DATE DUE",
                    Modifier.weight(1f),
                    style = Theme.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
                    color = C.text,
                )
                if (!big) {
                    Text(
                        "TURN IN",
                        Modifier.width(120.dp),
                        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
                        color = C.text,
                    )
                }
            }
            // Due value | hand-in place, merged into one fact for accessibility.
            Row(
                Modifier.fillMaxWidth().drawBehind {
                    drawLine(lineColor, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
                }.padding(vertical = 10.dp).semantics(mergeDescendants = true) {},
            ) {
                Text(Fmt.due(due), Modifier.weight(1f),
                    style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                // The fixed 120dp width matches the TURN IN header so the place lines up under it.
                // In the large layout there is no header and no fixed width.
                Text(place(kind), Modifier.then(if (big) Modifier else Modifier.width(120.dp)),
                    style = Theme.subhead, color = C.secondary)
            }

            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    when (kind) {
                        is Kind.Dropbox -> {
                            val reads = when {
                                kind.done -> "Submitted on Schoology" to C.good
                                else -> "Not submitted on Schoology" to C.late
                            }
                            StatusLine(
                                if (kind.done) Icons.Outlined.CheckCircle else Icons.Outlined.HighlightOff,
                                reads.first,
                                reads.second,
                            )
                            // Late flag from the submission status.
                            if (kind.done && status?.late == true) {
                                Text("Late", style = Theme.footnote, color = C.late)
                            }
                            checkedAt?.let {
                                Text("Checked ${Fmt.ago(it)}", style = Theme.footnote, color = C.secondary)
                            }
                        }

                        is Kind.Outside -> {
                            StatusLine(Icons.Outlined.OpenInNew, "Handed in outside Schoology")
                            Text(
                                kind.url?.let {
                                    val host = Uri.parse(it).host
                                    "This class takes it on its own site ($host). " +
                                        "Schoology can't see it."
                                } ?: "No Schoology dropbox. " +
                                    "Hand it in the way your teacher asked, then mark it turned in.",
                                style = Theme.footnote, color = C.secondary,
                            )
                        }

                        // QuizFacts returns Unit, which is not null, so the fallback block runs
                        // only when a.quiz is null.
                        Kind.Quiz -> a.quiz?.let { q ->
                            QuizFacts(q)
                        } ?: run {
                            StatusLine(Icons.Outlined.Assignment, "Test / quiz on Schoology")
                            Text(
                                "It only opens when you tap Take on Schoology.",
                                style = Theme.footnote, color = C.secondary,
                            )
                        }

                        Kind.Google -> {
                            StatusLine(Icons.Outlined.Description, "Google Assignment")
                            Text(
                                "Turned in inside Schoology's Google frame. " +
                                    "Schoology never tells the app whether you did, so check it there.",
                                style = Theme.footnote, color = C.secondary,
                            )
                        }

                        Kind.Unknown -> StatusLine(
                            Icons.Outlined.HourglassEmpty, "Checking Schoology…", C.secondary,
                        )
                    }
                }
                // This picture has a null content description, so screen readers skip it. It needs
                // a known item to check.
                if (item != null && vm2.isOverdue(item)) Image(
                    painterResource(R.drawable.dewey_uh_oh), null, Modifier.size(44.dp),
                )
            }
        }

        // Class-colour band across the card's top edge, clipped to its corners.
        spine?.let {
            // The band is placed after the card in the Box, so it draws on top of the card's top
            // edge. Only the top corners are rounded.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(Theme.Radius.card, Theme.Radius.card))
                    .background(it),
            )
        }

        // Otherwise the stamp sits tilted over the card's top-right corner.
        if (!big && stamp != null) {
            // Declared last so the stamp draws over both the card and the band. The y offset moves
            // it back up into the reserved 36dp.
            DueStamp(stamp, tilt = true, modifier = Modifier.align(Alignment.TopEnd).offset(x = (-4).dp, y = (-36).dp))
        }
    }
}
