package com.galravio.dewey.ui.grades

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import kotlinx.coroutines.CoroutineScope

// Card body for one grade category: header, items (or what-if rows) and what-if extras.
private class CategoryContent(
    private val cat: CourseGrade.Category,
    private val items: List<CourseGrade.Item>,
    private val open: Boolean,
    private val moved: Boolean,
    private val realCat: CourseGrade.Category?,
    private val expandedKey: String,
    private val expanded: Set<String>,
    private val cutoff: Double,
    private val whatIf: SnapshotStateMap<String, String>,
    private val outOf: SnapshotStateMap<String, String>,
    private val dropped: SnapshotStateList<String>,
    private val model: AppModel,
    private val sectionId: String,
    private val real: CourseGrade,
    private val scope: CoroutineScope,
    private val newIds: SnapshotStateList<String>,
    private val nav: Nav,
    private val extras: SnapshotStateList<Extra>,
    private val whatIfOn: MutableState<Boolean>,
    private val gen: MutableIntState,
    private val preview: MutableState<CourseGrade?>
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(card: ColumnScope) {
    val count = items.size
    // Counts the items in this category that are also in newIds, for the header badge.
    val newCount = items.count { it.id in newIds }
    // Keyed on the current expanded set so the lambda toggles against fresh state; a stale set
    // would undo other categories' toggles when written back. Membership goes by category title.
    val onToggle = remember(expandedKey, expanded, cat) {
      {
        setExpanded(expandedKey, if (cat.title in expanded) expanded - cat.title else expanded + cat.title)
      }
    }
    // realCat?.pct is null when there is no realCat, and the header gets that null.
    CategoryHeader(cat, count, newCount, open, whatIfOn.value, moved, realCat?.pct, onToggle)
    if (open) {
      for (item in items) {
        Divider()
        // In what-if mode each item becomes an editable row instead of a row that links to its
        // detail page.
        if (whatIfOn.value) {
          val possible = possibleOf(outOf, item)
          val whatIfStr = whatIf[item.id].orEmpty()
          val outOfStr = outOf[item.id].orEmpty()
          val isDropped = item.id in dropped
          // Keys leave out the snapshot containers because they are mutated in place and read when
          // the lambda runs. Including real makes recompute use the latest real grade.
          val onWhatIfChange = remember(item, model, sectionId, real, scope) {
            { v: String ->
              whatIf[item.id] = v; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          val onOutOfChange = remember(item, model, sectionId, real, scope) {
            { v: String ->
              outOf[item.id] = v; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          val onDroppedChange = remember(item, model, sectionId, real, scope) {
            { checked: Boolean ->
              if (checked) {
                // Dropping an item also clears its what-if score. Unchecking does not restore that
                // score.
                dropped.add(item.id); whatIf.remove(item.id)
              } else dropped.remove(item.id)
              recompute(model, sectionId, real, whatIf, extras, dropped, scope, outOf, gen, preview)
            }
          }
          val onRemove = remember(item, model, sectionId, real, scope) {
            {
              // Only the dropped flag and the what-if score are cleared here. Any out-of override
              // for the item stays in outOf.
              dropped.remove(item.id); whatIf.remove(item.id); recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          WhatIfRow(
            item,
            possible,
            cutoff,
            whatIfStr,
            outOfStr,
            isDropped,
            onWhatIfChange,
            onOutOfChange,
            onDroppedChange,
            onRemove
          )
        } else {
          val catNew = item.id in newIds
          val onClick = remember(nav, sectionId, item) {
            { nav.push(Route.GradeDetail(sectionId, item.id)) }
          }
          ItemRow(item, catNew, onClick)
        }
      }
      if (whatIfOn.value) {
        // Extras are tied to categories by title, so categories with equal titles show the same
        // extras.
        val catExtras = extras.filter { it.category == cat.title }
        for (x in catExtras) {
          Divider()
          val onChange = remember(x, model, sectionId, real, scope) {
            { n: Extra ->
              extras[extras.indexOfFirst { it.id == x.id }] = n; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          val onRemove = remember(x, model, sectionId, real, scope) {
            {
              extras.removeAll { it.id == x.id }; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          ExtraRow(x, onChange, onRemove)
        }
        Divider()
        // The trailing Unit makes this a () -> Unit, since add returns a Boolean. Adding an extra
        // does not call recompute; the edits that follow do.
        val onAdd = remember(cat) { { extras.add(Extra(category = cat.title)); Unit } }
        Row(
          Modifier.fillMaxWidth().clickable(onClick = onAdd).padding(14.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Icon(Icons.Outlined.AddCircle, null, Modifier.size(20.dp), tint = C.accent)
          Spacer(Modifier.width(8.dp))
          Text(
            "Add an assignment",
            color = C.accent,
            style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold)
          )
        }
      }
    }
  }
}
