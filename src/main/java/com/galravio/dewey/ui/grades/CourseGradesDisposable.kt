package com.galravio.dewey.ui.grades

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galravio.dewey.engine.CourseGrade

internal fun DisposableEffectScope.CourseGradesDisposable(
    whatIf: SnapshotStateMap<String, String>,
    outOf: SnapshotStateMap<String, String>,
    dropped: SnapshotStateList<String>,
    extras: SnapshotStateList<Extra>,
    preview: MutableState<CourseGrade?>
): DisposableEffectResult = onDispose {
    // When this effect leaves composition or its keys change, all five holders go to clearWhatIf.
    clearWhatIf(whatIf, outOf, dropped, extras, preview)
}
