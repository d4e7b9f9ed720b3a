/*
 * Draws the classes tab, which shows either a course shelf with recently opened materials or a
 * live search over material names. ClassesScreen keeps the query in saveable state. A non-empty
 * query asks MaterialIndex to build from the model and shows its hits, while an empty query shows
 * Shelf and the RecentMaterials list. Both lists render rows through MaterialLink, which picks an
 * icon, a trailing label and a click action from the row's kind and URL, and then hands drawing to
 * LinkRow. Most opens record the row in RecentMaterials before navigating, but folder taps do not.
 */
package com.galravio.dewey.ui.classes

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScreenHeader
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.web.WebConfig

@Composable
fun ClassesScreen() {
    val model = model
    // rememberSaveable keeps the typed query across configuration changes, so a rotation does not
    // drop the user back to the shelf.
    var query by rememberSaveable { mutableStateOf("") }

    // remember(model) keeps one refresh lambda per model instance. runCatching stops an exception
    // from loadCourses from escaping the refresh call.
    val onRefresh: suspend () -> Unit = remember(model) {
        { runCatching { model.loadCourses() } }
    }
    ScrollPage(onRefresh = onRefresh, spacing = 14.dp) {
        ScreenHeader("Classes")

        // Each non-empty edit calls MaterialIndex.build(model), so indexing starts with the first
        // typed character. Clearing the query stores the empty string without building.
        SearchField(query, onChange = {
            query = it
            if (it.isNotEmpty()) MaterialIndex.build(model)
        })

        if (query.isEmpty()) {
            // While model.classes is still empty, four skeleton rows stand in for the shelf.
            if (model.classes.isEmpty()) SkeletonRows(4) else Shelf()
            // takeIf yields null for an empty list, so the "Recently opened" heading and card
            // appear only when at least one entry exists.
            RecentMaterials.list().takeIf { it.isNotEmpty() }?.let { rec ->
                Text("Recently opened", color = C.text, style = Theme.title,
                    modifier = Modifier.padding(top = 8.dp))
                Card { RecentContent(rec, model) }
            }
        } else {
            // The search runs even while the index is still building. This means the progress row
            // and a hits card can show together.
            val hits = MaterialIndex.search(query)
            if (MaterialIndex.building) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = C.secondary)
                    Spacer(Modifier.width(8.dp))
                    Text("Reading materials… ${MaterialIndex.foldersRead} folders",
                        color = C.secondary, style = Theme.footnote)
                }
            }
            // The empty state waits until building stops, so a query with no hits yet shows only
            // the progress row rather than "Nothing called that".
            if (hits.isEmpty() && !MaterialIndex.building) {
                EmptyState("Nothing called that",
                    "Searches material names in every class.",
                    icon = androidx.compose.material.icons.Icons.Outlined.Search)
            }
            if (hits.isNotEmpty()) {
                Card { HitsContent(hits, model) }
            }
        }
    }
}

/** The search results card body: at most sixty hits, separated by dividers. */
@Composable
fun ColumnScope.HitsContent(hits: List<MaterialIndex.Hit>, model: AppModel) {
    // Only the first sixty hits render; with 75 hits, entries 61 to 75 are dropped. A divider goes
    // before every row except the first.
    hits.take(60).forEachIndexed { i, h ->
        if (i > 0) Divider()
        // Joins the course short title and the hit path with " › ", dropping empty parts. An
        // unknown course with path "Unit 1" gives "Unit 1", and a known course "Bio" gives "Bio ›
        // Unit 1".
        val sub = listOf(model.course(h.sectionId)?.shortTitle ?: "", h.path)
            .filter { it.isNotEmpty() }
            .joinToString(" › ")
        MaterialLink(h.sectionId, h.row, sub)
    }
}

/** The recent-materials card body: at most six entries, separated by dividers. */
@Composable
fun ColumnScope.RecentContent(recent: List<RecentMaterials.Entry>, model: AppModel) {
    // Recent entries show only the course short title as subtitle. When the course is not found,
    // the null subtitle makes LinkRow skip the second line.
    recent.take(6).forEachIndexed { i, e ->
        if (i > 0) Divider()
        MaterialLink(
            e.sectionId,
            e.row,
            model.course(e.sectionId)?.shortTitle
        )
    }
}

@Composable
private fun SearchField(q: String, onChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Theme.Radius.card))
            .background(C.tagSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(androidx.compose.material.icons.Icons.Outlined.Search, null, tint = C.secondary,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder sits under the text field in the same Box and disappears once any
            // text is typed.
            if (q.isEmpty())
                Text("Search every class's materials", color = C.tertiary, style = Theme.body)
            BasicTextField(
                value = q, onValueChange = onChange, singleLine = true,
                textStyle = Theme.body.copy(color = C.text),
                cursorBrush = SolidColor(C.accent), modifier = Modifier.fillMaxWidth()
            )
        }
        // Cancel clears through onChange(""), which in ClassesScreen resets the query and returns
        // the screen to the shelf view.
        if (q.isNotEmpty())
            Text("Cancel", color = C.accent, style = Theme.subhead,
                modifier = Modifier.clickable { onChange("") }.padding(start = 8.dp))
    }
}

/** A resource link. Folders push onto the navigation stack; documents open by file
 *  type; Schoology material pages open natively; anything else opens its link. */
@Composable
fun MaterialLink(sectionId: String, row: MaterialRow, subtitle: String? = null,
                 trail: List<String> = emptyList()) {
    val nav = nav; val ctx = LocalContext.current
    // d is the row's URL made absolute by WebConfig.abs, or null when the row has no URL. The
    // click handlers below check it before opening anything.
    val d = row.url?.let { WebConfig.abs(it) }
    val host = Uri.parse(d ?: "").host
    // The trailing label names the link's host with an arrow. The school's Schoology host is shown
    // as "Schoology ↗" instead of its raw name.
    val hostLabel = if (host == "fuhsd.schoology.com") "Schoology ↗" else "${host.orEmpty()} ↗"

    // Dispatches on the kind string. Kinds not listed, such as quiz and discussion, fall to the
    // last branch and open their absolute URL externally.
    when (row.kind) {
        "folder" -> LinkRow(icon = androidx.compose.material.icons.Icons.Outlined.Folder, row, subtitle,
            trailing = ">", tint = C.secondary, onClick = {
                nav.push(Route.Materials(sectionId, row.id, row.title, trail))
            })
        "document" -> {
            // FileKinds.label chooses the icon and tag from the title and URL. A document without
            // a URL gets the generic document icon and an empty tag.
            val (icon, tag) = row.url?.let { FileKinds.label(row.title, it) }
                ?: (androidx.compose.material.icons.Icons.Outlined.Description to "")
            // The tap is recorded as recent first. Then FileKinds.target decides between handing
            // the file to nav.file and opening the URL, and a null target does nothing.
            LinkRow(icon, row, subtitle, tag, onClick = {
                RecentMaterials.add(sectionId, row)
                when (val t = row.url?.let { FileKinds.target(row.title, it) }) {
                    is OpenTarget.FileOpen -> nav.file = t.f
                    is OpenTarget.Web -> nav.openLink(ctx, t.url)
                    null -> {}
                }
            })
        }
        "assignment" -> if (row.id != null) LinkRow(androidx.compose.material.icons.Icons.Outlined.Description, row, subtitle, ">",
            onClick = { RecentMaterials.add(sectionId, row); nav.push(Route.Assignment(row.id)) })
        else LinkRow(androidx.compose.material.icons.Icons.Outlined.Language, row, subtitle, hostLabel,
            onClick = { if (d != null) { RecentMaterials.add(sectionId, row); nav.openLink(ctx, d) } })
        "page", "other" ->
            if (d != null && isMaterialPage(d))
                // A page or other row whose URL is a Schoology material page opens natively
                // through Route.MaterialPage. Any other URL opens externally, and only when d is
                // not null.
                LinkRow(if (row.kind == "page") androidx.compose.material.icons.Icons.Outlined.Article else androidx.compose.material.icons.Icons.Outlined.Link,
                    row, subtitle, ">",
                    onClick = { RecentMaterials.add(sectionId, row); nav.push(Route.MaterialPage(row)) })
            else LinkRow(androidx.compose.material.icons.Icons.Outlined.Language, row, subtitle, hostLabel,
                onClick = { if (d != null) { RecentMaterials.add(sectionId, row); nav.openLink(ctx, d) } })
        else -> LinkRow(
            when (row.kind) {
                "quiz" -> androidx.compose.material.icons.Icons.Outlined.Checklist
                "discussion" -> Icons.AutoMirrored.Outlined.Chat
                else -> androidx.compose.material.icons.Icons.Outlined.Language
        }, row, subtitle, hostLabel,
        onClick = { if (d != null) { RecentMaterials.add(sectionId, row); nav.openLink(ctx, d) } })
    }
}

/** True for Schoology page and material URLs, which open as native material pages. */
fun isMaterialPage(u: String): Boolean {
    val uri = Uri.parse(u)
    // The host must equal the Schoology host exactly, so any other host, including another
    // subdomain, never counts as a material page.
    if (uri.host != "fuhsd.schoology.com") return false
    val p = uri.path ?: return false
    return Regex("^/page/\\d+$").matches(p) ||
        Regex("^/course/\\d+/materials/(gp|link/view)/\\d+$").matches(p)
}

@Composable
private fun LinkRow(icon: ImageVector, row: MaterialRow, subtitle: String?, trailing: String,
                    tint: Color = C.accent,
                    onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes taps. heightIn keeps at least
    // 50dp of touch height even for one-line titles.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only folder and quiz icons get a spoken description. The other icons are marked
        // decorative with null.
        Icon(icon, contentDescription = if (row.kind == "folder") "Folder" else if (row.kind == "quiz") "Quiz" else null,
            tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Titles wrap to two lines before ellipsizing, while the subtitle is held to one line.
            Text(row.title, color = C.text, style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrEmpty())
                Text(subtitle, color = C.secondary, style = Theme.footnote, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        // The string ">" is a marker for the chevron icon; any other trailing string, such as a
        // host label or file tag, is drawn as text.
        if (trailing == ">")
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.tertiary)
        else
            Text(trailing, color = C.tertiary, style = Theme.footnote, maxLines = 1)
    }
}
