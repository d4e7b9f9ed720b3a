/*
 * Compose screens for a course's materials: a folder listing and a single material's page.
 * MaterialsScreen fills its row and as-of state from Cache under a key built from the section and
 * folder. materialsScreenLoad then asks the engine for "materials", decodes the rows, writes them
 * and a timestamp into that state and saves them back to the cache. MaterialsScreenScrollContent
 * draws the header, open work, pill bar, banner and rows from whichever of those states is set.
 * MaterialPageScreen works the same way, with materialPageScreenLoad and MaterialPageContent.
 * Neither loader touches the data state on an EngineError; it only sets the error state.
 */
package com.galravio.dewey.ui.classes

import android.content.Context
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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
import com.galravio.dewey.ui.AsOfBanner
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.FileTarget
import com.galravio.dewey.ui.MarkdownText
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.grades.scoreText
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.web.WebConfig
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

/** Course materials root or folder. */
@Composable
fun MaterialsScreen(sectionId: String, folderId: String?, title: String, trail: List<String>) {
    val m = model
    val nav = nav
    val scope = rememberCoroutineScope()
    // Built from the section and the folder, so section "123" at the root gives
    // "materials-123-root" and folder "9" gives "materials-123-9"; the same key names the cache
    // entry and keys the LaunchedEffect below.
    val cacheKey = "materials-$sectionId-${folderId ?: "root"}"
    val ser = ListSerializer(MaterialRow.serializer())
    // remember runs Cache.load only on the first composition, so cached rows and their as-of time
    // show at once while the engine call is in flight; a cache miss leaves both null, which shows
    // the skeleton.
    val rows = remember { mutableStateOf(Cache.load(cacheKey, ser)?.first) }
    val asOf = remember { mutableStateOf(Cache.load(cacheKey, ser)?.second) }
    val error = remember { mutableStateOf<EngineError?>(null) }
    // Local wrapper so the initial LaunchedEffect and pull-to-refresh share one load path into the
    // same three states.
    suspend fun load() {
        materialsScreenLoad(sectionId, folderId, m, cacheKey, ser, rows, asOf, error)
    }
    // Reruns when cacheKey changes, that is when the section or folder changes, but not on
    // ordinary recomposition.
    LaunchedEffect(cacheKey) { load() }
    // At a folder, section "123" and folder "9" give ".../course/123/materials?f=9"; at the root
    // the query is dropped.
    val folderParam = if (folderId != null) "?f=$folderId" else ""
    val pageURL = "https://fuhsd.schoology.com/course/$sectionId/materials$folderParam"
    val dot = classColor(sectionId)
    DetailScaffold(
        title = "",
        actions = {
            IconButton(onClick = { nav.openSheet(SheetTarget(pageURL)) }) {
                Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, tint = c.accent)
            }
        },
    ) { pad ->
        ScrollPage(pad, onRefresh = { load() }, spacing = 12.dp) {
            // invoke is a member extension on ColumnScope, so with() brings the content object
            // into scope while the ScrollPage column receiver stays in effect; a new instance is
            // built on every recomposition.
            with(MaterialsScreenScrollContent(folderId, sectionId, m, pageURL, scope, cacheKey, ser, nav, trail, dot, title, asOf, error, rows)) { invoke() }
        }
    }
}

// Fetches the folder's rows and caches them on success.
suspend fun materialsScreenLoad(
    sectionId: String, folderId: String?, m: AppModel, cacheKey: String, ser: KSerializer<List<MaterialRow>>,
    rowsState: MutableState<List<MaterialRow>?>, asOfState: MutableState<Date?>, errorState: MutableState<EngineError?>,
) {
    // Delegated locals, so each assignment below writes straight into the caller's MutableState
    // and recomposes its readers.
    var rows by rowsState
    var asOf by asOfState
    var error by errorState
    val args = mutableMapOf("sectionId" to sectionId)
    // At the course root the folderId key is left out rather than sent as null.
    if (folderId != null) args["folderId"] = folderId
    try {
        // The inner try turns any decode failure into EngineError.Parse, so the outer catch
        // handles engine and parse failures alike.
        val element = m.engine.callRaw("materials", jsonArgs(args))
        val r: List<MaterialRow> = try {
            EngineJson.json.decodeFromJsonElement(ListSerializer(MaterialRow.serializer()), EngineJson.camel(element))
        } catch (e: Exception) {
            throw EngineError.Parse("decode materials: ${e.message}")
        }
        // Order matters: state is updated and the error cleared before the cache write, so a later
        // cold start shows these same rows with this timestamp.
        rows = r
        asOf = Date()
        error = null
        Cache.save(cacheKey, ser, r)
    } catch (e: EngineError) {
        // Rows and asOf are left untouched, so cached or earlier rows stay on screen and the
        // banner reports the failure.
        error = e
    }
}

/** Loads a folder's material rows into the caller's row, timestamp and error state. */
suspend fun loadMaterialRows(
    sectionId: String, folderId: String, model: AppModel, cacheKey: String,
    serializer: KSerializer<List<MaterialRow>>,
    rows: MutableState<List<MaterialRow>?>, asOf: MutableState<Date?>,
    error: MutableState<EngineError?>
) = materialsScreenLoad(sectionId, folderId, model, cacheKey, serializer, rows, asOf, error)

/**
 * Same call as loadMaterialRows, also requiring a non-null folder id.
 */
suspend fun loadMaterialsFolder(sectionId: String, folderId: String, model: AppModel, cacheKey: String, folderRowsSer: KSerializer<List<MaterialRow>>, rows: MutableState<List<MaterialRow>?>, asOf: MutableState<Date?>, error: MutableState<EngineError?>) {
    materialsScreenLoad(sectionId, folderId, model, cacheKey, folderRowsSer, rows, asOf, error)
}

// Scroll-page content of the materials screen: header, open work, pill bar,
// status banner and the folder rows (or their empty, error or loading state).
private class MaterialsScreenScrollContent(
    private val folderId: String?,
    private val sectionId: String,
    private val model: AppModel,
    private val pageUrl: String,
    private val scope: CoroutineScope,
    private val cacheKey: String,
    private val serializer: KSerializer<List<MaterialRow>>,
    private val nav: Nav,
    private val trail: List<String>,
    private val dot: Color,
    private val title: String,
    private val asOfState: MutableState<Date?>,
    private val errorState: MutableState<EngineError?>,
    private val rowsState: MutableState<List<MaterialRow>?>,
) {
    /**
     * Draws the page top to bottom; the folder and trail checks decide which header parts appear,
     * and the rows/error/null triple decides the body.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A color dot + dim " › "-joined parents above the title, shown only
            // when navigated into a folder (empty at a course root).
            if (trail.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        trail.joinToString(" › "),
                        color = c.secondary,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = Theme.footnote,
                    )
                }
            }
            // The current name. The dot sits beside it only at a course root; inside
            // a folder it is shown in the trail row above instead.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (trail.isEmpty()) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(dot))
                    Spacer(Modifier.width(8.dp))
                }
                Text(title, color = c.text, style = Theme.title)
            }
        }

        // Open work is shown only at the course root.
        if (folderId == null) {
            // Open work is not repeated inside subfolders.
            ClassOpenWork(sectionId)
        }

        // Materials/Grades/Updates row, at the course root only.
        if (folderId == null && model.course(sectionId) != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Already the current page, so the click does nothing.
                PillButton("Materials", selected = true, arrow = false) { }
                PillButton("Grades", selected = false, arrow = false) {
                    nav.push(Route.CourseGrades(sectionId))
                }
                // Opens the Updates page in the web sheet rather than pushing a route.
                PillButton("Updates", selected = false, arrow = true) {
                    nav.openSheet(SheetTarget(WebConfig.abs("/course/$sectionId/updates")))
                }
            }
        }

        // Gets both the timestamp and the error, so a failed refresh over cached rows still shows
        // up here.
        AsOfBanner(asOfState.value, errorState.value)
        val shown = rowsState.value
        // Rows win over an error, which wins over the skeleton; the full error view appears only
        // when there are no rows at all.
        if (shown != null) {
            if (shown.isEmpty()) {
                EmptyState("Empty folder", icon = Icons.Outlined.Folder)
            } else {
                Card { MaterialsRowsContent(shown, sectionId, trail, title, model) }
            }
        } else if (errorState.value != null) {
            // Retry reruns the same loader in the screen's scope, writing into the same three
            // states.
            ErrorState(errorState.value!!, pageUrl, onRetry = {
                scope.launch { materialsScreenLoad(sectionId, folderId, model, cacheKey, serializer, rowsState, asOfState, errorState) }
            }, onOpen = { url -> nav.openSheet(SheetTarget(url)) })
        } else {
            SkeletonRows()
        }
}
}

/** Card body listing the shown material rows, separated by dividers. */
@Composable
internal fun ColumnScope.MaterialsRowsContent(
    shown: List<MaterialRow>,
    sectionId: String,
    trail: List<String>,
    title: String,
    model: AppModel
) {
    // A divider goes before every row but the first, so n rows get n−1 dividers.
    shown.forEachIndexed { i, r ->
        if (i > 0) Divider()
        // The child's trail gets the current title appended, so trail ["Unit 1"] under title "Week
        // 2" becomes ["Unit 1", "Week 2"].
        MaterialLink(sectionId, r, materialsSubtitle(model, sectionId, r), trail + title)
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
    // Only a grades entry with a non-null earned value counts, so an ungraded item falls through
    // to the tracked state.
    if (r.id != null && r.kind == "assignment") {
        val detail = m.grades[sectionId]?.items?.firstOrNull { it.id == r.id && it.earned != null }
        if (detail != null) return scoreText(detail)
    }
    // Rows that aren't assignments, or assignments the model doesn't track, get no subtitle.
    val t = todo(m, r) ?: return null
    // Checked in order, so an item both submitted and turned in reads "Submitted".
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
    // Taken once, so openWork, isOverdue and the due text all judge lateness against the same
    // instant.
    val now = Date()
    val items = m.openWork(sectionId, now)
    // Returns before the heading, so an empty list leaves nothing on the page.
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Open work", style = Theme.headline, color = c.text)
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
                        Text(item.title, style = Theme.body, color = c.text)
                        Text(
                            openWorkWhen(item.due, late, now),
                            style = Theme.footnote.copy(fontWeight = if (late) FontWeight.SemiBold else FontWeight.Normal),
                            color = if (late) c.late else c.secondary,
                        )
                    }
                    // Exams show the studied flag and other items the done flag; only a set flag
                    // adds the label.
                    if (if (item.isExam) item.studied else item.done) {
                        Text(if (item.isExam) "Studied" else "Done", style = Theme.footnote, color = c.accent)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("›", color = c.tertiary)
                }
            }
        }
    }
}

/** The due words; when late, prefixed "Late · " and followed by the days late, if any. */
fun openWorkWhen(due: Date?, late: Boolean, now: Date): String {
    val words = Fmt.due(due, now)
    // Asked only when late; a null from daysLate gives the plain words. With n = 1 it gives "Late
    // · words · 1 day", with n = 3 "· 3 days", and with n = 0 just "Late · words".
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
    // A relative row url is made absolute; with no url there is nothing to load, and the effect
    // below reports BadArgs instead.
    val url = row.url?.let { WebConfig.abs(it) }
    val material = remember { mutableStateOf<Material?>(null) }
    val error = remember { mutableStateOf<EngineError?>(null) }
    // Keyed on url, so the page reloads only when the resolved address changes.
    LaunchedEffect(url) {
        if (url == null) {
            error.value = EngineError.BadArgs
            return@LaunchedEffect
        }
        materialPageScreenLoad(url, m, error, material)
    }
    DetailScaffold(
        title = row.title,
        actions = {
            url?.let {
                IconButton(onClick = { nav.openSheet(SheetTarget(it)) }) {
                    Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, tint = c.accent)
                }
            }
        },
    ) { pad ->
        ScrollPage(pad) {
            // An empty string stands in for a null url so the error view still gets a value.
            MaterialPageContent(nav, ctx, row, url ?: "", m, scope, material, error)
            // A plain text check: any url containing "pdf" in any case gets the native viewer
            // button.
            val looksPdf = (row.url?.contains("PDF", ignoreCase = true) == true)
            if (looksPdf && url != null) {
                // Setting nav.file hands the absolute url and title to the in-app file viewer.
                Button(
                    onClick = { nav.file = FileTarget(url, row.title) },
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent),
                ) {
                    Text(stringResource(R.string.doc_view_native))
                }
            }
            if (url != null) {
                OutlinedButton(
                    onClick = { nav.openSheet(SheetTarget(url)) },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = c.accent),
                ) {
                    Text(stringResource(R.string.open_in_schoology))
                }
            }
        }
    }
}

/** Reads the material at [url] into [materialState]; a failure goes to [errorState]. */
suspend fun materialPageScreenLoad(url: String, m: AppModel, errorState: MutableState<EngineError?>, materialState: MutableState<Material?>) {
    var error by errorState
    var material by materialState
    try {
        // Only the path of the absolute url is sent; host and query are dropped.
        val element = m.engine.callRaw("material", jsonArgs(mapOf("path" to Uri.parse(url).path)))
        // The nullable serializer lets a JSON null decode to a null material instead of failing as
        // a parse error.
        material = try {
            EngineJson.json.decodeFromJsonElement(Material.serializer().nullable, EngineJson.camel(element))
        } catch (e: Exception) {
            throw EngineError.Parse("decode material: ${e.message}")
        }
        error = null
    } catch (e: EngineError) {
        error = e
    }
}

/**
 * Shows the material when loaded, else the error view with a retry, else skeleton rows; the caller
 * owns both states and they are read on every recomposition.
 */
@Composable
fun ColumnScope.MaterialPageContent(nav: Nav, ctx: Context, row: MaterialRow, url: String, model: AppModel, scope: CoroutineScope, matState: MutableState<Material?>, error: MutableState<EngineError?>) {
    val mat = matState.value
    if (mat != null) {
        Text(
            text = mat.title ?: row.title,
            color = c.text,
            style = Theme.title,
        )
        // The button names the target's host; when the target parses without a host it reads "Open
        // link".
        mat.target?.let { target ->
            val host = Uri.parse(target).host
            WideButton(
                title = "Open ${host ?: "link"}",
                icon = Icons.Outlined.OpenInBrowser,
                external = true,
                onClick = remember(nav, ctx, target) {
                    { nav.openLink(ctx, target) }
                },
            )
        }
        // An empty markdown body is treated as missing, so no empty card is drawn.
        mat.bodyMd?.takeIf { it.isNotEmpty() }?.let { body ->
            Card(padding = 16.dp) {
                MarkdownText(
                    text = body,
                    onOpen = remember(nav, ctx) {
                        { u: String -> nav.openLink(ctx, u) }
                    },
                )
            }
        }
        // Files come before links in a single card.
        val all = mat.files + mat.links
        if (all.isNotEmpty()) {
            Card {
                all.forEachIndexed { i, link ->
                    if (i > 0) Divider()
                    AttachmentRow(
                        title = link.title,
                        url = link.url,
                        modifier = Modifier.padding(horizontal = 14.dp),
                        open = remember(nav, ctx) {
                            { t: OpenTarget ->
                                when (t) {
                                    is OpenTarget.FileOpen -> nav.file = t.f
                                    is OpenTarget.Web -> nav.openLink(ctx, t.url)
                                }
                            }
                        },
                    )
                }
            }
        }
    } else if (error.value != null) {
        // Read once into a local so the value passed down stays the one just checked.
        val loadError = error.value!!
        ErrorState(
            error = loadError,
            url = url,
            onRetry = remember(scope, url, model) {
                {
                    scope.launch {
                        materialPageScreenLoad(url, model, error, matState)
                    }
                    // Returns Unit so the lambda is typed () -> Unit rather than returning the
                    // launched Job.
                    Unit
                }
            },
            onOpen = remember(nav) {
                { subject: String ->
                    nav.openSheet(SheetTarget(subject))
                }
            },
        )
    } else {
        // Three placeholder rows while the first load is pending.
        SkeletonRows(3)
    }
}
