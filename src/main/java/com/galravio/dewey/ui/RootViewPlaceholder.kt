package com.galravio.dewey.ui

import androidx.compose.runtime.Composable
import com.galravio.dewey.AppModel

// Build scaffold, not app code: MainActivity (which Reminders and widget/W.kt name) needs RootView,
// and Root.kt waits on every screen. Delete this file when Root.kt leaves build-excludes.txt.
@Composable
fun RootView(model: AppModel) {}
