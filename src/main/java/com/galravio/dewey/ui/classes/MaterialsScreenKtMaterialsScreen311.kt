package com.galravio.dewey.ui.classes

import androidx.compose.runtime.MutableState
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.MaterialRow
import java.util.Date
import kotlinx.serialization.KSerializer

/**
 * Forwards every argument unchanged to materialsScreenLoad, which fills rows, asOf and error.
 */
suspend fun loadMaterialsFolder(sectionId: String, folderId: String, model: AppModel, cacheKey: String, folderRowsSer: KSerializer<List<MaterialRow>>, rows: MutableState<List<MaterialRow>>, asOf: MutableState<Date>, error: MutableState<EngineError?>) {
    materialsScreenLoad(sectionId, folderId, model, cacheKey, folderRowsSer, rows, asOf, error)
}
