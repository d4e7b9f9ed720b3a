package com.galravio.dewey.ui.classes

import androidx.compose.runtime.MutableState
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.MaterialRow
import java.util.Date
import kotlinx.serialization.KSerializer

/** Loads a folder's material rows into the caller's row, timestamp and error state. */
suspend fun loadMaterialRows(
    sectionId: String, folderId: String, model: AppModel, cacheKey: String,
    serializer: KSerializer<List<MaterialRow>>,
    rows: MutableState<List<MaterialRow>?>, asOf: MutableState<Date?>,
    error: MutableState<EngineError?>
) = materialsScreenLoad(sectionId, folderId, model, cacheKey, serializer, rows, asOf, error)
