package com.galravio.dewey.ui.inbox

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.MessageDetail
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.MarkdownText
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

@Composable
internal fun ColumnScope.MessageCardContent(
    message: MessageDetail.Message,
    nav: Nav,
    ctx: Context,
) {
    // Header: author + date
    Row(verticalAlignment = Alignment.Top) {
        // weight(1f) gives the author all width the date leaves, keeping the date at the row's
        // end; a null author becomes an empty string.
        Text(
            text = message.author ?: "",
            style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
            color = C.text,
            modifier = Modifier.weight(1f),
        )
        // When Fmt.date yields null, no date text is drawn and the author text takes the whole
        // row.
        Fmt.date(message.date)?.let { d ->
            Text(
                text = Fmt.dayTime(d),
                style = Theme.footnote,
                color = C.tertiary,
            )
        }
    }

    // Body
    if (!message.bodyMd.isNullOrEmpty()) {
        // The gap is added only with a body, so an empty message has no blank space above its
        // attachments.
        Spacer(Modifier.size(10.dp))
        MarkdownText(message.bodyMd, onOpen = { url -> nav.openLink(ctx, url) })
    }

    // Attachments
    message.attachments.forEach { att ->
        Row(
            Modifier
                .padding(top = 8.dp)
                .clickable { nav.openLink(ctx, att.url) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null description: the title text beside the icon carries the meaning.
            Icon(
                Icons.Outlined.AttachFile,
                null,
                Modifier.size(16.dp),
                tint = C.accent,
            )
            Spacer(Modifier.width(4.dp))
            Text(text = att.title, style = Theme.subhead, color = C.accent)
        }
    }
}
