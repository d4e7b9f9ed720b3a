package com.galravio.dewey.ui.classes

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.R
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.Material
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.engine.jsonArgs
import com.galravio.dewey.store.Cache
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.grades.scoreText
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.web.WebConfig
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

/** Course materials root or folder. */
@Composable
fun MaterialsScreen(sectionId: String, folderId: String?, title: String, trail: List<String>) {
    val m = model
    val nav = nav
    val scope = rememberCoroutineScope()
    // One cache entry per section and folder, with "root" standing in for the top level. Changing
    // the key re-runs the LaunchedEffect below, so a different folder always fetches its own rows.
    val cacheKey = "materials-$sectionId-${folderId ?: "root"}"
    val ser = ListSerializer(MaterialRow.serializer())
    // Rows and asOf both start from the cache, so saved rows show before the fetch returns. The
    // pair's first element is the rows and its second is the saved time.
    var rows by remember { mutableStateOf(Cache.load(cacheKey, ser)?.first) }
    var asOf by remember { mutableStateOf(Cache.load(cacheKey, ser)?.second) }
    var error by remember { mutableStateOf<EngineError?>(null) }
    // Fetches the folder's rows and caches them on success.
    suspend fun load() {
        val args = mutableMapOf("sectionId" to sectionId)
        if (folderId != null) args["folderId"] = folderId
        try {
            val element = m.engine.callRaw("materials", jsonArgs(args))
            // Any decode failure is rethrown as EngineError.Parse, so the outer catch turns it
            // into the shown error. Only EngineError is caught there; other exceptions from
            // callRaw propagate.
            val r: List<MaterialRow> = try {
                EngineJson.json.decodeFromJsonElement(ListSerializer(MaterialRow.serializer()), EngineJson.camel(element))
            } catch (e: Exception) {
                throw EngineError.Parse("decode materials: ${e.message}")
            }
            // State and cache change only on success. On failure the last rows and asOf stay on
            // screen next to the error.
            rows = r
            asOf = Date()
            error = null
            Cache.save(cacheKey, ser, r)
        } catch (e: EngineError) {
            error = e
        }
    }
    LaunchedEffect(cacheKey) { load() }
    val folderParam = if (folderId != null) "?f=$folderId" else ""
    // For example, section "123" in folder "45" opens ".../course/123/materials?f=45", and the
    // root has no query.
    val pageURL = "https://fuhsd.schoology.com/course/$sectionId/materials$folderParam"
    val dot = classColor(sectionId)
    DetailScaffold(
        title = "",
        actions = {
            IconButton(onClick = { nav.openSheet(SheetTarget(pageURL)) }) {
                Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, tint = C.accent)
            }
        },
    ) { pad ->
        ScrollPage(pad, onRefresh = { load() }, spacing = 12.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The passed title is used only inside a folder; the root always reads
                // "Materials".
                LargeTitle(title = folderId?.let { title } ?: "Materials", trail = trail, dot = dot)
                // Open work first, in the root and in every folder.
                ClassOpenWork(sectionId)
                val r = rows
                // locating is true only while no rows exist yet, from neither the cache nor a
                // fetch.
                val locating = r == null
                when {
                    r == null -> RetryCard(error, asOf, locating) { scope.launch { load() } }
                    else -> {
                        // Shown above existing rows too, so a failed refresh still surfaces while
                        // stale rows stay visible.
                        RetryCard(error, asOf, locating) { scope.launch { load() } }
                        if (r.isEmpty()) {
                            StatusCard("No materials yet.", false, asOf) { scope.launch { load() } }
                        } else {
                            Card(modifier = Modifier.fillMaxWidth()) {
                                r.forEachIndexed { i, row ->
                                    if (i > 0) Divider()
                                    MaterialLine(row, todo(m, row), subtitle = materialsSubtitle(m, sectionId, row)) { nav.push(materialRoute(row)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The tracked assignment behind a row, if the row is one. */
private fun todo(m: AppModel, r: MaterialRow): ItemState? =
    if (r.kind == "assignment" && r.id != null) m.item(r.id) else null

/**
 * The row's status: the score once there is one, else "Submitted", else "Turned in",
 * else "Due" and the due date. `null` when there's nothing to say.
 * The score is read off the grades cache (`CourseGrade.items`).
 */
private fun materialsSubtitle(m: AppModel, sectionId: String, r: MaterialRow): String? {
    if (r.id != null && r.kind == "assignment") {
        // Only graded items, those with earned set, count. A score takes precedence over any
        // submitted or due status.
        val detail = m.grades[sectionId]?.items?.firstOrNull { it.id == r.id && it.earned != null }
        if (detail != null) return scoreText(detail)
    }
    val t = todo(m, r) ?: return null
    return when {
        t.submitted -> "Submitted"
        t.turnedIn -> "Turned in"
        t.due != null -> "Due ${Fmt.due(t.due)}"
        else -> null
    }
}

/**
 * A class's open work as a card list, hidden when empty. Late rows are tinted and
 * semibold.
 */
@Composable
fun ClassOpenWork(sectionId: String) {
    val m = model
    val nav = nav
    // Read so the list recomposes when the model changes.
    m.revision.intValue
    // One instant is shared by openWork and isOverdue, so the list and the late marks agree.
    val now = Date()
    val items = m.openWork(sectionId, now)
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Open work", style = Theme.headline, color = C.text)
        Card {
            items.forEachIndexed { i, item ->
                if (i > 0) Divider()
                val late = m.isOverdue(item, now)
                Row(
                    Modifier.fillMaxWidth().clickable { nav.push(Route.Assignment(item.schoologyId)) }
                        .heightIn(min = 44.dp).padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(item.title, style = Theme.body, color = C.text)
                        Text(
                            openWorkWhen(item.due, late, now),
                            style = Theme.footnote.copy(fontWeight = if (late) FontWeight.SemiBold else FontWeight.Normal),
                            color = if (late) C.late else C.secondary,
                        )
                    }
                    // Exams show "Studied" when studied; other items show "Done" when done.
                    if (if (item.isExam) item.studied else item.done) {
                        Text(if (item.isExam) "Studied" else "Done", style = Theme.footnote, color = C.accent)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("›", color = C.tertiary)
                }
            }
        }
    }
}

/** The due words; when late, prefixed "Late · " and followed by the days late, if any. */
fun openWorkWhen(due: Date?, late: Boolean, now: Date): String {
    val words = Fmt.due(due, now)
    // n stays null when not late, and then the words return unprefixed. For example, n = 1 gives
    // "Late · <words> · 1 day", n = 3 gives "... · 3 days", and n = 0 gives "Late · <words>".
    val n = if (late) TodoLogic.daysLate(due, now) else null
    if (n != null) {
        val days = if (n > 0) " · $n day" + (if (n == 1) "" else "s") else ""
        return "Late · $words$days"
    }
    return words
}

/** One material's page, read through the engine. */
@Composable
fun MaterialPageScreen(row: MaterialRow) {
    val m = model
    val nav = nav
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The relative row URL is made absolute. It is null when the row has no URL, which the effect
    // reports as BadArgs.
    val url = row.url?.let { WebConfig.abs(it) }
    var material by remember { mutableStateOf<Material?>(null) }
    var error by remember { mutableStateOf<EngineError?>(null) }
    LaunchedEffect(url) {
        if (url == null) {
            error = EngineError.BadArgs
            return@LaunchedEffect
        }
        try {
            // Only the path of the absolute URL is sent to the engine.
            val element = m.engine.callRaw("material", jsonArgs(mapOf("path" to Uri.parse(url).path)))
            material = try {
                // The serializer is nullable, so a null result leaves material null and the
                // spinner stays up.
                EngineJson.json.decodeFromJsonElement(Material.serializer().nullable, EngineJson.camel(element))
            } catch (e: Exception) {
                throw EngineError.Parse("decode material: ${e.message}")
            }
            error = null
        } catch (e: EngineError) {
            error = e
        }
    }
    DetailScaffold(
        title = row.title,
        actions = {
            url?.let {
                IconButton(onClick = { nav.openSheet(SheetTarget(it)) }) {
                    Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, tint = C.accent)
                }
            }
        },
    ) { pad ->
        ScrollPage(pad) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val err = error
                val mat = material
                when {
                    // An error outranks loaded content.
                    err != null -> Card(modifier = Modifier.fillMaxWidth()) {
                        ErrorState(err, modifier = Modifier.padding(12.dp))
                    }
                    mat == null -> Card(modifier = Modifier.fillMaxWidth()) { Spinner(Modifier.padding(12.dp)) }
                    else -> {
                        // This is a case-insensitive substring test on the raw row URL, not on the
                        // content.
                        val looksPdf = (row.url?.contains("PDF", ignoreCase = true) == true)
                        if (looksPdf && url != null) {
                            Button(
                                onClick = { nav.push(Route.PdfViewer(url, row.title)) },
                                colors = ButtonDefaults.buttonColors(containerColor = C.accent),
                            ) {
                                Text(stringResource(R.string.doc_view_native))
                            }
                        }
                        val body = mat.body
                        // The body is capped at 8000 chars. When the body is blank, the first 1500
                        // chars of raw are used instead, and an empty string is used if raw is
                        // null, which falls to the placeholder.
                        val text = if (body.isBlank()) mat.raw?.take(1500) ?: "" else body.take(8000)
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text.ifBlank { "No readable text here — try opening in Schoology." },
                                style = Theme.body,
                                color = C.text,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                }
                // Shown in every state, including errors, whenever a URL exists.
                if (url != null) {
                    OutlinedButton(
                        onClick = { nav.openSheet(SheetTarget(url)) },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = C.accent),
                    ) {
                        Text(stringResource(R.string.open_in_schoology))
                    }
                }
            }
        }
    }
}
