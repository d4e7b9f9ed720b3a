@file:JvmName("NavKt")

package com.galravio.dewey.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.galravio.dewey.AppModel

// Composition locals giving access to the Nav and the AppModel.
val LocalNav = staticCompositionLocalOf<Nav> { error("no Nav") }
/**
 * These are static locals. Reading one with no provider fails at once through error() instead of
 * giving a default.
 */
val LocalModel = staticCompositionLocalOf<AppModel> { error("no AppModel") }

val nav: Nav
    @Composable get() = LocalNav.current

val model: AppModel
    @Composable get() = LocalModel.current
