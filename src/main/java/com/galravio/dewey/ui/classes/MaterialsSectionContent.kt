package com.galravio.dewey.ui.classes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.ui.Divider

/** Card body listing the shown material rows, separated by dividers. */
@Composable
internal fun ColumnScope.MaterialsSectionContent(
    shown: List<MaterialRow>,
    sectionId: String,
    trail: List<String>,
    title: String,
    model: AppModel
) {
    // Dividers go only between rows, never before the first; an empty list draws nothing.
    shown.forEachIndexed { i, r ->
        if (i > 0) Divider()
        // Each link receives the caller's trail with this card's title appended.
        MaterialLink(sectionId, r, materialsSubtitle(model, sectionId, r), trail + title)
    }
}
