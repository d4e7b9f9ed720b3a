package com.galravio.dewey.ui.classes

import android.net.Uri

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.ui.graphics.vector.ImageVector

import com.galravio.dewey.ui.FileTarget
import com.galravio.dewey.ui.LinkOpener
import com.galravio.dewey.web.WebConfig

/** Course-material file kinds: which ones Dewey opens in-app, and how each row is labelled. */
object FileKinds {
    /** Extensions opened in-app as files. */
    val native = setOf(
        "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx",
        "png", "jpg", "jpeg", "gif", "heic", "webp",
        "txt", "rtf", "csv"
    )

    fun ext(s: String): String {
        // Taking the URI path drops any query or fragment; on a parse failure the raw string is
        // used.
        val path = runCatching { Uri.parse(s).path }.getOrNull() ?: s
        val last = path.substringAfterLast('/')
        // "/files/Report.PDF?x=1" gives "pdf"; a last segment without a dot gives "".
        return if (last.contains('.')) last.substringAfterLast('.').lowercase() else ""
    }

    /** Decides whether a link opens as an in-app file or in the web view. */
    fun target(title: String, url: String): OpenTarget {
        val abs = WebConfig.abs(url)
        // Google links always open on the web, before any extension check.
        if (LinkOpener.isGoogle(abs)) return OpenTarget.Web(abs)
        // The title's extension is the fallback when the URL has none.
        val e = ext(url).ifEmpty { ext(title) }
        // Attachment paths count as files even without a listed extension.
        val isFile = (Uri.parse(abs).path ?: "").contains("/attachment/") || e in native
        if (!isFile) return OpenTarget.Web(abs)
        return OpenTarget.FileOpen(FileTarget(abs, title))
    }

    /** Icon + subtitle label for a material row, matching where it resolves to. */
    fun label(title: String, url: String): Pair<ImageVector, String> = when (val t = target(title, url)) {
        is OpenTarget.FileOpen -> {
            val pdf = ext(url) == "pdf" || ext(title) == "pdf"
            (if (pdf) Icons.Outlined.PictureAsPdf else Icons.Outlined.Description) to "Opens here ›"
        }
        is OpenTarget.Web -> if (LinkOpener.isGoogle(t.url)) {
            Icons.Outlined.Description to "Google ↗"
        } else {
            // A null host leaves only the arrow.
            Icons.Outlined.Link to ((Uri.parse(t.url).host ?: "") + " ↗")
        }
    }
}
