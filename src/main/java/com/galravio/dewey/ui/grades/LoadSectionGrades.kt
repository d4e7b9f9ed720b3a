package com.galravio.dewey.ui.grades

import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course

// Loads the course's grades using loadGrades' default for the second argument.
internal suspend fun loadSectionGrades(model: AppModel, course: Course) {
    // Differs from refreshSectionGrades only by leaving out the second argument, true.
    model.loadGrades(course.sectionId)
}
