package com.galravio.dewey.ui.grades

import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course

internal suspend fun refreshSectionGrades(model: AppModel, course: Course) {
    // Passes true where loadSectionGrades leaves loadGrades' second argument at its default.
    model.loadGrades(course.sectionId, true)
}
