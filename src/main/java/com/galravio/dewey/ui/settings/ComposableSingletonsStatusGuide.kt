package com.galravio.dewey.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

/** Shared composable lambda of the status guide that takes the page padding. */
internal val lambda1475638423: @Composable (PaddingValues) -> Unit = { _ ->
    Text(
        text = "Done \u00b7 not submitted yet",
        color = C.good,
        style = Theme.caption,
    )
}
