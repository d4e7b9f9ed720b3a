/*
 * Checks the Classes rules that need no screen. It covers how a material's title and URL choose
 * between the in-app viewer and the web, and which URLs count as native material pages. It also
 * covers the capped, deduplicated recently opened list and FileStore's handling of a download cut
 * off midway. The last test runs a one-thread HTTP server on loopback that answers twice, first
 * short and then whole.
 */
package com.galravio.dewey.ui.classes

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.ui.FileTarget
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassesRulesTest {
    @Test fun filesOpenInTheViewerGoogleAndOtherPagesOnTheWeb() {
        val att = "https://fuhsd.schoology.com/attachment/9/source/abc"
        // A relative attachment path is joined to the school host and opens as a file under the
        // given title.
        assertEquals(OpenTarget.FileOpen(FileTarget(att, "Notes")), FileKinds.target("Notes", "/attachment/9/source/abc"))
        // A Google Docs URL goes to the web even when the title ends in .pdf.
        assertEquals(OpenTarget.Web("https://docs.google.com/x.pdf"), FileKinds.target("Lab.pdf", "https://docs.google.com/x.pdf"))
        // A file-type title sends the row to the viewer even though the URL has no extension; the
        // uppercase .PDF still counts.
        assertEquals(OpenTarget.FileOpen(FileTarget("https://ex.org/get?id=1", "Lab.PDF")), FileKinds.target("Lab.PDF", "https://ex.org/get?id=1"))
        // Neither the title nor the path names a file type, so the link opens on the web.
        assertEquals(OpenTarget.Web("https://ex.org/get"), FileKinds.target("Lab", "https://ex.org/get"))
        // label's second value is the row's hint: files say they open here, and web links name
        // their host with an arrow.
        assertEquals("Opens here ›", FileKinds.label("Lab", "/files/lab.pdf").second)
        assertEquals("ex.org ↗", FileKinds.label("Lab", "https://ex.org/get").second)
    }

    @Test fun onlySchoologyPageAndMaterialPathsOpenAsNativePages() {
        val s = "https://fuhsd.schoology.com"
        // Only page/<id>, materials/gp/<id> and materials/link/view/<id> (with a query) count. An
        // edit page, the bare materials list and another host do not.
        assertEquals(listOf(true, true, true, false, false, false), listOf(
            "$s/page/12", "$s/course/3/materials/gp/45", "$s/course/3/materials/link/view/7?a=1",
            "$s/page/12/edit", "$s/course/3/materials", "https://other.org/page/12",
        ).map(::isMaterialPage))
    }

    @Test fun reopeningMovesAMaterialToTheFrontAndTwentyAreKept() {
        // Adds Doc 0 through Doc 21, two more than the 20 the list keeps.
        repeat(22) { RecentMaterials.add("s1", MaterialRow("document", "Doc $it", id = "$it")) }
        // Doc 5 is already listed, so adding it again moves it to the front instead of making a
        // second copy. The list then reads Doc 5, Doc 21, Doc 20, and the oldest entries fall off.
        RecentMaterials.add("s1", MaterialRow("document", "Doc 5", id = "5"))
        val l = RecentMaterials.list()
        assertEquals(20, l.size)
        assertEquals(listOf("Doc 5", "Doc 21", "Doc 20"), l.take(3).map { it.row.title })
        assertEquals(1, l.count { it.row.id == "5" })
    }

    @Test fun aDownloadCutOffPartwayIsFetchedAgainNotServedFromTheCache() {
        val body = "Primary sources packet\n".repeat(40).toByteArray()
        // Port 0 picks a free port; the backlog of 2 covers the two requests.
        val server = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // The first answer ends partway through its one chunk; the second is whole.
        thread { for (cut in listOf(true, false)) server.accept().use { s ->
            val r = s.getInputStream().bufferedReader(); while (!r.readLine().isNullOrEmpty()) {}
            // The request headers are read up to the blank line before anything is written back.
            val out = s.getOutputStream()
            // The chunk-size line announces the full body length in hex, so any shorter write
            // leaves the chunk unfinished.
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n${body.size.toString(16)}\r\n".toByteArray())
            // First pass: only 100 bytes, then the socket closes. Second pass: the whole chunk
            // plus the terminating zero-size chunk.
            out.write(if (cut) body.copyOf(100) else body + "\r\n0\r\n\r\n".toByteArray())
        } }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val t = FileTarget("http://127.0.0.1:${server.localPort}/list.txt", "List.txt")
        // The cut-off response must make fetch fail rather than return part of the file.
        assertTrue(runCatching { runBlocking { FileStore.fetch(ctx, t) } }.isFailure)
        // The second fetch reaches the server again and returns the full text, so nothing partial
        // was kept for reuse.
        assertEquals(String(body), runBlocking { FileStore.fetch(ctx, t) }.readText())
        server.close()
    }
}
