package com.galravio.dewey.ui.classes

import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course

/** Loads the grades for the course's section. */
suspend fun loadCourseGrades(model: AppModel, course: Course) = model.loadGrades(course.sectionId)
