package com.galravio.dewey.ui.classes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.galravio.dewey.AppModel
import com.galravio.dewey.ui.Divider

/** The recent-materials card body: at most six entries, separated by dividers. */
@Composable
fun ColumnScope.RecentContent(recent: List<RecentMaterials.Entry>, model: AppModel) {
    // Only the first six entries are shown; an empty list renders nothing, and the course title is
    // null when the section is unknown.
    recent.take(6).forEachIndexed { i, e ->
        if (i > 0) Divider()
        MaterialLink(
            e.sectionId,
            e.row,
            model.course(e.sectionId)?.shortTitle
        )
    }
}
