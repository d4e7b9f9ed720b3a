package com.galravio.dewey.ui.classes

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.galravio.dewey.engine.Engine
import com.galravio.dewey.ui.FileTarget
import com.galravio.dewey.web.WebConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileStore {
    // Downloads live in the app cache.
    fun dir(ctx: Context): File = File(ctx.cacheDir, "files").apply { mkdirs() }

    // Fetch a file to cache and return it. A hash of the URL prefixes the filename, so a
    // file that was already downloaded is returned from the cache without a new request.
    suspend fun fetch(ctx: Context, t: FileTarget): File = withContext(Dispatchers.IO) {
        // The first 8 digest bytes become a 16-character hex prefix for cache lookup.
        val hash = MessageDigest.getInstance("SHA-256").digest(t.url.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        dir(ctx).listFiles()?.firstOrNull { it.name.startsWith("$hash-") }?.let { return@withContext it }

        // Follow redirects by hand so each hop sends the cookies for its own URL.
        var url = URL(t.url)
        var c = open(url)
        var hops = 0
        while (true) {
            c.instanceFollowRedirects = false
            c.connectTimeout = 20_000
            c.readTimeout = 60_000
            CookieManager.getInstance().getCookie(url.toString())
                ?.let { c.setRequestProperty("Cookie", it) }
            val ua = System.getProperty("http.agent") ?: "Mozilla/5.0"
            c.setRequestProperty("User-Agent", WebConfig.chromeUserAgent(ua))
            // Reading responseCode sends the request, so headers must be set before it. After
            // eight redirects the loop stops on a 3xx, which the check below rejects.
            if (c.responseCode !in 300..399 || hops++ >= 8) break
            val loc = c.getHeaderField("Location") ?: break
            // Resolves a relative Location against the current hop's URL.
            url = URL(url, loc)
            c.disconnect()
            c = open(url)
        }

        // Every way out below releases the connection: an error answer, a web page, a failed read
        // or the saved file.
        try {
            if (c.responseCode !in 200..299) {
                throw Exception("Schoology answered with an error (${c.responseCode}).")
            }
            val mime = c.contentType?.substringBefore(';')?.trim().orEmpty()
            // An HTML reply means a web page came back, not the file.
            if (mime.contains("text/html")) throw NotAFile()

            val disposition = c.getHeaderField("Content-Disposition")
            var name = disposition
                ?.let { Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
                ?.let { Uri.decode(it) } ?: t.title
            // Adds an extension only when there is none, e.g. "notes" with application/pdf becomes
            // "notes.pdf".
            if (name.substringAfterLast('.', "").isEmpty()) {
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { name = "$name.$it" }
            }

            // Replacing "/" keeps the name inside the cache folder.
            val dest = File(dir(ctx), "$hash-${name.replace("/", "-")}")
            // Written under another name first, so a cut-off download never matches the lookup above.
            val part = File(dir(ctx), "part-${dest.name}")
            c.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(dest)
            dest
        } finally {
            c.disconnect()
        }
    }

    /** Opens [u]; the `dewey.school` setting (a local stand-in) takes the school origin's place. */
    private fun open(u: URL): HttpURLConnection {
        val school = System.getProperty("dewey.school")
        val s = u.toString()
        val to = if (school != null && s.startsWith(Engine.ORIGIN)) school + s.removePrefix(Engine.ORIGIN) else s
        return URL(to).openConnection() as HttpURLConnection
    }

    private fun uri(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)

    private fun mime(f: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "application/octet-stream"

    fun share(ctx: Context, f: File) {
        val i = Intent(Intent.ACTION_SEND).setType(mime(f))
            .putExtra(Intent.EXTRA_STREAM, uri(ctx, f))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(i, null))
    }

    fun openWith(ctx: Context, f: File) {
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri(ctx, f), mime(f))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no app can handle the file, the failure is ignored.
        runCatching { ctx.startActivity(Intent.createChooser(i, null)) }
    }

    class NotAFile : Exception("Schoology sent a web page instead of the file. You may need to sign in again.")
    class NoFile : Exception("This page has no file to download. Open it in Schoology instead.")
}
