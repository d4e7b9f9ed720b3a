package com.galravio.dewey.ui.classes

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.Material
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.MarkdownText
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows one of three states: loaded material first, then the load error, otherwise placeholder
 * rows. Loaded material wins even if an error is also set.
 */
@Composable
fun ColumnScope.MaterialPageContent(nav: Nav, ctx: Context, row: MaterialRow, url: String, model: AppModel, scope: CoroutineScope, matState: MutableState<Material?>, error: MutableState<EngineError?>) {
    val mat = matState.value
    if (mat != null) {
        Text(
            text = mat.title ?: row.title,
            color = C.text,
            style = Theme.title,
        )
        mat.target?.let { target ->
            val host = Uri.parse(target).host
            WideButton(
                title = "Open ${host ?: "link"}",
                icon = Icons.Outlined.OpenInBrowser,
                external = true,
                onClick = remember(nav, ctx, target) {
                    { nav.openLink(ctx, target) }
                },
            )
        }
        // A null or empty body shows no card.
        mat.bodyMd?.takeIf { it.isNotEmpty() }?.let { body ->
            Card(padding = 16.dp) {
                MarkdownText(
                    text = body,
                    onOpen = remember(nav, ctx) {
                        { u: String -> nav.openLink(ctx, u) }
                    },
                )
            }
        }
        // Files are listed before links. A divider goes between rows, never before the first one.
        val all = mat.files + mat.links
        if (all.isNotEmpty()) {
            Card {
                all.forEachIndexed { i, link ->
                    if (i > 0) Divider()
                    AttachmentRow(
                        title = link.title,
                        url = link.url,
                        modifier = Modifier.padding(horizontal = 14.dp),
                        onOpen = remember(nav, ctx) {
                            { t: OpenTarget ->
                                when (t) {
                                    is OpenTarget.FileOpen -> nav.file = t.f
                                    is OpenTarget.Web -> nav.openLink(ctx, t.url)
                                }
                            }
                        },
                    )
                }
            }
        }
    } else if (error.value != null) {
        val loadError = error.value!!
        ErrorState(
            error = loadError,
            url = url,
            onRetry = remember(scope, url, model) {
                {
                    scope.launch {
                        // Retry writes into the same matState and error, so a successful reload
                        // switches this screen to the content branch.
                        materialPageScreenLoad(url, model, error, matState)
                    }
                    // Returns Unit so the retry callback yields Unit instead of the Job from
                    // launch.
                    Unit
                }
            },
            onOpen = remember(nav) {
                { subject: String ->
                    nav.openSheet(SheetTarget(subject))
                }
            },
        )
    } else {
        SkeletonRows(3)
    }
}
