package com.galravio.dewey.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galravio.dewey.AppModel

/**
 * Account passes null where sign-in passes a description.
 */
@Composable
private fun ColumnScope.SchoologySettingsColumn(
    confirmSignOut: MutableState<Boolean>,
    model: AppModel
) {
    // The confirmation flag is the caller's state, handed down to the section.
    Section("Account", null) {
        SchoologyAccountSection(confirmSignOut)
    }
    Section(
        "Sign-in",
        "Signs in with Chrome's user agent instead of the app's web view's. Google refuses sign-in in a web view that says it is one, so this is on by default; it turns on by itself if Google refuses.",
    ) {
        SchoologySignInSection(model)
    }
}
