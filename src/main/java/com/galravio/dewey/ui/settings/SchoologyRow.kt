package com.galravio.dewey.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.School
import androidx.compose.runtime.Composable
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.SettingsPage

@Composable
private fun ColumnScope.SchoologyRow(nav: Nav) {
    // Subtitle is fixed text, not read from the account; tapping pushes the Schoology settings
    // page.
    PageRow(
        Icons.Outlined.School, 5, "Schoology", subtitle = "district.example", danger = false,
        onClick = { nav.push(Route.SettingsPage(SettingsPage.SCHOOLOGY)) },
    )
}
