@file:JvmName("NavKt")

package com.galravio.dewey.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import com.galravio.dewey.AppModel
import com.galravio.dewey.web.WebConfig

/**
 * One nav stack per tab, plus the sheet, file viewer and What-If overlay state.
 */
class Nav(val model: AppModel) {
    var tab by mutableIntStateOf(TODO)
    val stacks: List<SnapshotStateList<Route>> = List(5) { mutableStateListOf() }
    var sheet by mutableStateOf<SheetTarget?>(null)

    /** File shown in the in-app viewer overlay. Independent of [sheet]. */
    var file by mutableStateOf<FileTarget?>(null)

    /** Current What-If target as a pair of strings, or null. */
    var whatIf by mutableStateOf<Pair<String, String?>?>(null)

    fun push(r: Route) {
        stacks[tab].add(r)
    }

    /** Push Settings, then the given page, onto the current tab's stack. */
    fun openSettings(page: SettingsPage) {
        // Both are pushed, so popping from the page lands on Settings.
        stacks[tab].add(Route.Settings)
        stacks[tab].add(Route.SettingsPage(page))
    }

    /** Pop one level; returns false when already at root (so the caller can handle the back press). */
    fun pop(): Boolean {
        val s = stacks[tab]
        if (s.isEmpty()) return false
        s.removeAt(s.lastIndex)
        return true
    }

    fun select(t: Int) {
        // Re-selecting the current tab clears its stack back to root. Switching tabs leaves every
        // stack as it was.
        if (t == tab) stacks[t].clear() else tab = t
    }

    /** Show [t] in the sheet overlay. */
    fun openSheet(t: SheetTarget) {
        sheet = t
    }

    /**
     * Open a link: a Google Doc/Drive URL opens in its app if possible (falling back to the
     * [sheet]); everything else shows in the in-app [sheet].
     */
    fun openLink(ctx: Context, url: String, assignmentId: String? = null) {
        val abs = WebConfig.abs(url)
        // openInApp is tried only for Google hosts. If it returns false, the link falls through to
        // the sheet.
        if (LinkOpener.isGoogle(abs) && LinkOpener.openInApp(ctx, abs)) return
        openSheet(SheetTarget(abs, assignmentId))
    }

    companion object {
        const val TODO = 0; const val GRADES = 1; const val INBOX = 2; const val CLASSES = 3; const val SCHOOLOGY = 4
    }
}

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
