package com.galravio.dewey.ui.settings

import androidx.compose.runtime.Composable
import com.galravio.dewey.AppModel

/** The Schoology section's login-compatibility toggle. */
@Composable
internal fun SchoologyLoginCompatContent(model: AppModel) {
    // Any change, on or off, reloads the engine.
    Toggle("Login compatibility mode", "loginCompatibilityMode", true, false) { model.engine.reload() }
}
