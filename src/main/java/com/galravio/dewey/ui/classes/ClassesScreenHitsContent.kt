package com.galravio.dewey.ui.classes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.galravio.dewey.AppModel
import com.galravio.dewey.ui.Divider

/** The search results card body: at most sixty hits, separated by dividers. */
@Composable
fun ColumnScope.HitsContent(hits: List<MaterialIndex.Hit>, model: AppModel) {
    hits.take(60).forEachIndexed { i, h ->
        if (i > 0) Divider()
        // Empty parts are dropped so no stray separator appears, e.g. "BIO" and "Unit 2" give "BIO
        // › Unit 2".
        val sub = listOf(model.course(h.sectionId)?.shortTitle ?: "", h.path)
            .filter { it.isNotEmpty() }
            .joinToString(" › ")
        MaterialLink(h.sectionId, h.row, sub)
    }
}
