package com.galravio.dewey.ui.classes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.ui.AsOfBanner
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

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
    private val asOfState: MutableState<Date>,
    private val errorState: MutableState<EngineError?>,
    private val rowsState: MutableState<List<MaterialRow>?>,
) {
    /**
     * Declared on ColumnScope so each block below is placed straight into the caller's column
     * rather than a new one.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Groups the trail and title with their own tighter 4dp spacing, apart from the caller's
        // spacing between blocks.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A color dot + dim " › "-joined parents above the title, shown only
            // when navigated into a folder (empty at a course root).
            if (trail.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        trail.joinToString(" › "),
                        color = C.secondary,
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
                Text(title, color = C.text, style = Theme.title)
            }
        }

        // Open work is shown only at the course root.
        if (folderId == null) {
            ClassOpenWork(sectionId)
        }

        // Materials/Grades/Updates row, at the course root only.
        if (folderId == null && model.course(sectionId) != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This is the current page, so its click does nothing.
                PillButton("Materials", selected = true, arrow = false) { }
                PillButton("Grades", selected = false, arrow = false) {
                    nav.push(Route.CourseGrades(sectionId))
                }
                // Opens the Updates page in the web sheet rather than pushing a route.
                PillButton("Updates", selected = false, arrow = true) {
                    nav.openSheet(SheetTarget("https://lms.example/course/$sectionId/updates"))
                }
            }
        }

        // Shown in every state, including while loading, so an error is reported even when stale
        // rows are displayed below.
        AsOfBanner(asOfState.value, errorState.value)
        // Rows win over an error: once any list is held, it stays on screen and the error appears
        // only through the banner. Reading the state once gives the checks and the card the same
        // snapshot.
        val shown = rowsState.value
        if (shown != null) {
            if (shown.isEmpty()) {
                EmptyState("Empty folder", icon = Icons.Outlined.Folder)
            } else {
                Card { MaterialsRowsContent(shown, sectionId, trail, title, model) }
            }
        } else if (errorState.value != null) {
            // Reached only when no rows are held and an error is set. Retry reruns the same fetch,
            // which writes back into these same three states, so this branch recomposes into rows,
            // a new error or, if rows stay null, this view again.
            ErrorState(errorState.value!!, pageUrl, onRetry = {
                scope.launch { fetchMaterials(sectionId, folderId, model, cacheKey, serializer, rowsState, asOfState, errorState) }
            }, onOpen = { url -> nav.openSheet(SheetTarget(url)) })
        } else {
            // Neither rows nor an error yet, as on a first load with nothing cached.
            SkeletonRows()
        }
}
}
