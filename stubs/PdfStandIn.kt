package com.galravio.dewey.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the platform's PDF engine (pdfium, behind android.graphics.pdf.PdfRenderer's
 * PdfProcessor), which Robolectric lacks. It reads a plain PDF's pages and their /MediaBox sizes;
 * rendering a page paints the bitmap grey and records the page in [rendered].
 * Use with `@Config(shadows = [PdfStandIn::class])`.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class PdfStandIn {
    private var pages: List<Pair<Int, Int>> = emptyList()

    /**
     * params is ignored here, while the platform engine reads a document's password from
     * LoadParams.
     */
    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")
        // Only pages written as /Type /Page /Parent … /MediaBox [0 0 w h] with whole numbers are
        // counted. A valid PDF laid out any other way gets zero pages here, though the platform
        // engine would read it.
        pages = Regex("/Type\\s*/Page\\s*/Parent[^>]*?/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)")
            .findAll(text).map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toList()
    }

    @Implementation fun getNumPages(): Int = pages.size
    @Implementation fun getPageWidth(i: Int): Int = pages[i].first
    @Implementation fun getPageHeight(i: Int): Int = pages[i].second
    @Implementation fun retainPage(i: Int) {}
    @Implementation fun releasePage(i: Int) {}
    @Implementation fun ensurePdfDestroyed() {}

    @Implementation
    fun renderPage(i: Int, b: Bitmap, clip: Rect?, m: Matrix?, p: RenderParams?, forPrint: Boolean) {
        b.eraseColor(Color.GRAY)
        rendered += i
    }

    companion object {
        /** Pages rendered since the last clear, from any thread. */
        val rendered: MutableSet<Int> = java.util.Collections.synchronizedSet(mutableSetOf())

        /** A plain PDF with one page per size, for the stand-in (and any reader). */
        fun pdf(vararg sizes: Pair<Int, Int>): ByteArray {
            val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [${sizes.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${sizes.size} >>") +
                sizes.map { (w, h) -> "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] >>" }
            val sb = StringBuilder("%PDF-1.4\n"); val at = mutableListOf<Int>()
            objs.forEachIndexed { i, o -> at += sb.length; sb.append("${i + 1} 0 obj\n$o\nendobj\n") }
            val x = sb.length
            sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
            at.forEach { sb.append("%010d 00000 n \n".format(it)) }
            sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$x\n%%EOF\n")
            return sb.toString().toByteArray(Charsets.ISO_8859_1)
        }
    }
}
