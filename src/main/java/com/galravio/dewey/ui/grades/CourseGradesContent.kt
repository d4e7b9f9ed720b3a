package com.galravio.dewey.ui.grades

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.CourseGradesContent(
    sectionId: String,
    real: CourseGrade?,
    cutoff: Double,
    changeCount: Int,
    shown: CourseGrade?,
    expanded: Set<String>,
    model: AppModel,
    gradesUrl: String,
    scope: CoroutineScope,
    nav: Nav,
    whatIfOnState: MutableState<Boolean>,
    previewState: MutableState<CourseGrade?>,
    expandedKey: String,
    whatIf: SnapshotStateMap<String, String>,
    outOf: SnapshotStateMap<String, String>,
    dropped: SnapshotStateList<String>,
    newIds: SnapshotStateList<String>,
    extras: SnapshotStateList<Extra>,
    genState: MutableIntState,
) {
    // The delegates read and write the caller's state holders, so toggling what-if here is seen by
    // whoever owns them.
    var whatIfOn by whatIfOnState
    val preview by previewState
    var gen by genState

    // The summary and its what-if toggle are hidden while what-if is on.
    if (!whatIfOn) {
        Summary(
            sectionId = sectionId,
            real = real,
            onToggleWhatIf = { whatIfOn = true },
        )
    }
    // Trend context; the projected point only appears once the what-if changes something.
    if (real != null) {
        GradeHistoryChart(
            history = real.history,
            cutoff = cutoff,
            projected = if (whatIfOn && changeCount > 0) preview?.pct else null,
        )
    }

    if (shown != null) {
        // Per-category expand/collapse isn't offered in what-if — read-only there.
        var allShut = false
        // The expand/collapse-all control appears only for more than one category and never in
        // what-if.
        if (shown.categories.size > 1 && !whatIfOn) {
            // True only when no category title is in `expanded`. A partly expanded list therefore
            // offers "Collapse all".
            allShut = shown.categories.none { it.title in expanded }
            Row(
                modifier = Modifier.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Categories",
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    color = C.secondary,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = if (allShut) "Expand all" else "Collapse all",
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    color = C.accent,
                    modifier = Modifier
                        .clickable {
                            setExpanded(
                                expandedKey,
                                if (allShut) shown.categories.map { it.title }.toSet() else emptySet(),
                            )
                        }
                        .padding(4.dp),
                )
            }
        }

        for (cat in shown.categories) {
            // Rows come from the real grade, not `shown`, matched by category title. A category
            // with no matching real items gets no rows.
            val items = real?.items.orEmpty().filter { it.category == cat.title }
            // What-if forces every category open, whatever `expanded` holds.
            val isExpanded = cat.title in expanded || whatIfOn
            val realCat = real?.categories?.firstOrNull { it.title == cat.title }
            // A null pct is treated as -1.0, so a category gaining or losing a pct counts as
            // moved. Both null gives 0 and counts as unmoved. Gaps under 0.005 are ignored: 87.004
            // against 87.0 is unmoved.
            val moved = whatIfOn && changeCount > 0 &&
                abs((cat.pct ?: -1.0) - (realCat?.pct ?: -1.0)) >= 0.005
            // The header tap only changes expansion outside what-if; in what-if it does nothing.
            Card(
                modifier = Modifier.animateContentSize(),
            ) {
                // Header row — tap to expand or collapse the category's drill-down.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { if (!whatIfOn) setExpanded(expandedKey, toggleExpanded(expanded, cat.title)) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        cat.title, Modifier.weight(1f),
                        style = Theme.body.copy(fontWeight = FontWeight.SemiBold),
                        color = C.text, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (moved) {
                        Icon(
                            Icons.Outlined.Info, null,
                            tint = C.secondary,
                            modifier = Modifier.size(14.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            formatPct(cat.pct),
                            style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                            color = C.accent, maxLines = 1,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    // A moved category shows the what-if weight. Otherwise the real weight is
                    // shown, falling back to the shown one when the real category has none.
                    val display = if (moved) cat.weightPct else realCat?.weightPct ?: cat.weightPct
                    if (display != null) {
                        Text(
                            "${formatWeight(display)} weight",
                            Modifier.padding(end = 6.dp),
                            style = Theme.footnote,
                            color = C.secondary, maxLines = 1,
                        )
                    }
                    // A moved header reads: what-if pct, weight, real pct, then the cutoff in
                    // green.
                    if (moved) {
                        Text(
                            formatPct(realCat?.pct),
                            style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                            color = C.secondary, maxLines = 1,
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        formatPct(if (moved) cutoff else realCat?.pct ?: cat.pct),
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                        color = if (moved) C.good else C.text, maxLines = 1,
                    )
                }
                if (isExpanded) {
                    Divider(start = 14.dp)
                    for (item in items) {
                        ItemLine(
                            item = item, whatIf = whatIfOn,
                            selected = when (catMode(whatIf, cat.title)) {
                                CatMode.ALL -> {
                                    item.id in whatIf
                                }
                                // In drop-highest/lowest modes, a dropped item also counts as
                                // selected.
                                CatMode.HIGHEST, CatMode.LOWEST -> {
                                    item.id in whatIf || item.id in dropped
                                }
                                CatMode.CUSTOM -> {
                                    item.id in whatIf
                                }
                            },
                            dropped = if (catMode(whatIf, cat.title) in
                                setOf(CatMode.HIGHEST, CatMode.LOWEST)) {
                                // Drop marks follow `dropped` in highest/lowest modes. In custom
                                // mode, any item without a what-if entry shows as dropped; in all
                                // mode none do.
                                item.id in dropped
                            } else {
                                when (catMode(whatIf, cat.title)) {
                                    CatMode.ALL -> {
                                        false
                                    }
                                    CatMode.CUSTOM -> {
                                        item.id !in whatIf
                                    }
                                    else -> {
                                        false
                                    }
                                }
                            },
                            onToggle = {
                                whatIf[it] = "target"
                                dropped.remove(it)
                            },
                            onDropToggle = {
                                dropped.remove(it)
                                if (catMode(whatIf, cat.title) in
                                    setOf(CatMode.HIGHEST, CatMode.LOWEST)) {
                                    // In highest/lowest modes the item is pinned with "true"
                                    // rather than added to `dropped`. Its extras are removed in
                                    // both branches.
                                    whatIf[it] = "true"
                                    extras.removeAll { e -> e.applyTo == it }
                                } else {
                                    // The earlier remove keeps this add from creating a duplicate
                                    // entry.
                                    dropped.add(it)
                                    whatIf.remove(it)
                                    extras.removeAll { e -> e.applyTo == it }
                                }
                                if (catMode(whatIf, cat.title) in
                                    setOf(CatMode.HIGHEST, CatMode.LOWEST)) {
                                    // The mode is read again after `whatIf` may have changed, so
                                    // this check can differ from the first. Only these modes bump
                                    // `gen`.
                                    gen++
                                }
                            },
                            extras = extras.filter { it.applyTo == item.id },
                            onAddExtra = {
                                scope.launch {
                                    // The active investigation is cleared first, so the new one
                                    // opens from this item's prefill.
                                    model.activeInvestigation = null
                                    openInvestigation(model, sectionId, prefill(extras, item.id))
                                }
                            },
                            newIds = newIds,
                        )
                    }
                }
            }
        }

        // =============== What-if ===============
        if (whatIfOn && shown.categories.isNotEmpty()) {
            // The planner needs at least one category; with none, the empty state below shows
            // instead.
            Planner(sectionId = sectionId, real = real, cutoff = cutoff)
        }

        if (shown.categories.isEmpty()) {
            EmptyState(title = "No grades yet", icon = Icons.Outlined.GridOn)
        }
    } else {
        // Errors are only consulted when there is nothing to show. Without an error, the skeleton
        // stands in while loading.
        val error = model.gradeErrors[sectionId]
        if (error != null) {
            ErrorState(
                error = error,
                url = gradesUrl,
                onRetry = { scope.launch { refreshSection(model, sectionId) } },
                onOpen = { nav.openSheet(SheetTarget(it)) },
            )
        } else {
            SkeletonRows()
        }
    }
}
