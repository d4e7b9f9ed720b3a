package com.galravio.dewey.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The Schoology section's signed-in host and the sign-out action, which asks for confirmation. */
@Composable
internal fun SchoologySignOutContent(confirmSignOut: MutableState<Boolean>) {
    // The host is fixed text here.
    Value("Signed in to", "fuhsd.schoology.com", false)
    // Only raises confirmSignOut. Nothing is signed out at this point.
    Action("Sign out", destructive = true) { confirmSignOut.value = true }
}
