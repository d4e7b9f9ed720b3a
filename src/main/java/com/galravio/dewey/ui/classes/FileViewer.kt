/*
 * Shows attachment rows and a full-screen viewer for downloaded files. A row hands a target built
 * from its title and url to the caller. The viewer downloads the file, first resolving material
 * pages through the engine, and keeps the outcome in a produceState Result: null while loading, a
 * failure shown as its message, a success handed to FileBody, which picks a renderer by extension.
 * PDFs keep a descriptor and renderer pair that is closed when the file changes or the view leaves
 * composition, and both images and PDFs sit inside a shared pinch-zoom wrapper. The helpers below
 * add a gesture detector with clamped scale, a fixed-width page rasterizer that locks the
 * renderer, a disposal object for the PDF pair, and small index-to-key function objects.
 */
package com.galravio.dewey.ui.classes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Engine
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.Material
import com.galravio.dewey.engine.jsonArgs
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.FileTarget
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.web.WebConfig
import java.io.File
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One attached file with a recognizable icon and a short label.
 * Tapping opens it in the in-app viewer.
 */
@Composable
fun AttachmentRow(
    title: String,
    url: String,
    modifier: Modifier = Modifier,
    open: (OpenTarget) -> Unit,
) {
    // FileKinds.label returns a pair that is destructured into the leading icon and the short kind
    // text shown at the right.
    val (icon, kind) = FileKinds.label(title, url)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable { open(FileKinds.target(title, url)) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = c.accent)
        Spacer(Modifier.width(10.dp))
        // Because it has weight(1f), the title gets only the width left after the spacers and kind
        // label are measured, so a long title wraps to two lines and then ellipsizes instead of
        // pushing the label off.
        Text(
            title,
            color = c.text,
            style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        Text(kind, color = c.secondary, style = Theme.footnote, maxLines = 1)
    }
}

/** In-app file viewer: download, then render natively. */
@Composable
fun FileViewer(target: FileTarget, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Copied into a local during composition so the produceState coroutine captures this value.
    val model = model
    // Download the file, resolving new-gate material pages (which have no
    // direct file link) first. A failure shows its error instead of a
    // permanent spinner.
    val state by produceState<Result<File>?>(null, target) {
        value = runCatching { FileStore.fetch(ctx, realFile(model, target)) }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Back closes the viewer.
        BackHandler(onBack = onClose)
        // A plain local lets the when below smart-cast after the null check, which a delegated
        // property does not allow.
        val result = state
        Column(
            Modifier
                .fillMaxSize()
                .background(c.background)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // Header bar: Close · title · (share once the file is on disk).
            Row(
                Modifier.fillMaxWidth().background(c.card).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onClose) { Text("Close") }
                Text(
                    target.title,
                    color = c.text,
                    style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                // File is null while loading and after a failure, so sharing is enabled only once
                // the download has succeeded.
                val file = result?.getOrNull()
                IconButton(
                    onClick = { if (file != null) FileStore.share(ctx, file) },
                    enabled = file != null,
                ) { Icon(Icons.Outlined.Share, null) }
            }
            Divider()

            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Branch order matters: null (loading) is checked first, then failure, so the else
                // branch only ever sees a success.
                when {
                    result == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = c.accent)
                        Spacer(Modifier.size(8.dp))
                        Text("Downloading…", color = c.secondary, style = Theme.subhead)
                    }
                    result.isFailure -> Column(
                        Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Couldn't open this file", color = c.text, style = Theme.headline)
                        Text(
                            result.exceptionOrNull()?.message.orEmpty(),
                            color = c.secondary, style = Theme.subhead, textAlign = TextAlign.Center,
                        )
                    }
                    else -> FileBody(result.getOrThrow())
                }
            }
        }
    }
}

/** Render the downloaded file by type; anything else → info + Open with…. */
@Composable
private fun FileBody(f: File) {
    val ctx = LocalContext.current
    // The extension is lowercased, so "PDF" and "pdf" take the same branch. Any extension not
    // listed falls through to the Open with… screen.
    when (f.extension.lowercase()) {
        "pdf" -> PdfView(f)
        "png", "jpg", "jpeg", "gif", "webp", "heic" -> {
            // Decoded once per file. decodeFile returns null when the bytes cannot be decoded, and
            // in that case this branch draws nothing.
            val bmp = remember(f) { BitmapFactory.decodeFile(f.path) }
            if (bmp != null) {
                // Pinch/drag zoom.
                Zoomable {
                    Image(
                        bmp.asImageBitmap(), null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
        "txt", "csv" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The whole file is read as UTF-8 text, then cut to its first 200,000 characters
            // before display.
            val text = remember(f) { f.readText().take(200_000) }
            Text(text, color = c.text, style = Theme.subhead)
        }
        else -> Column(
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Outlined.Description, null, Modifier.size(48.dp), tint = c.tertiary)
            // Shows only the part after the first '-', so "abc-Report.docx" appears as
            // "Report.docx". A name without '-' is shown whole.
            Text(f.name.substringAfter('-'), color = c.text, style = Theme.headline, textAlign = TextAlign.Center)
            Text(
                "Saved on this phone. Open it in an app that reads ${f.extension.uppercase()} files.",
                color = c.secondary, style = Theme.subhead, textAlign = TextAlign.Center,
            )
            // FileStore.openWith receives the downloaded file, so it can be handed to another app
            // on the device.
            WideButton("Open with…", icon = Icons.Outlined.OpenInNew, onClick = { FileStore.openWith(ctx, f) })
        }
    }
}

/** Pinch-zoom + pan wrapper. Drag only pans while zoomed; snaps back below 1×. */
@Composable
private fun Zoomable(content: @Composable () -> Unit) {
    // These states survive recomposition. Because pointerInput is keyed on Unit and never
    // restarts, the gesture loop reads and writes them through the delegates.
    var scale by remember { mutableFloatStateOf(1f) }
    var dx by remember { mutableFloatStateOf(0f) }
    var dy by remember { mutableFloatStateOf(0f) }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitEachGesture {
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        // At scale 1 a one-finger drag has zoom 1f and takes no action, and its
                        // changes are left unconsumed for other handlers. Once zoomed, every move
                        // pans and is consumed.
                        if (zoom != 1f || scale > 1f) {
                            // There is no upper bound on scale while the gesture runs. For
                            // example, pinching by 0.8 at scale 1 gives 0.8 until the fingers
                            // lift.
                            scale *= zoom
                            dx += pan.x
                            dy += pan.y
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                    // Scale below 1× is only corrected when the gesture ends: scale returns to 1
                    // and both offsets are zeroed, re-centering the content.
                    if (scale < 1f) {
                        scale = 1f
                        dx = 0f
                        dy = 0f
                    }
                }
            }
            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = dx, translationY = dy),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Continuous vertical stack of every PDF page, rasterized at 2× the page's
 *  point size so text stays crisp under zoom. */
@Composable
private fun PdfView(f: File) {
    // Keep the descriptor with the renderer so both are closed together.
    val holder = remember(f) {
        // A failure while opening the descriptor or constructing the renderer yields null, which
        // shows the "Couldn't read" text below.
        runCatching {
            val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
            pfd to PdfRenderer(pfd)
        }.getOrNull()
    }
    // Keyed on holder, so a new file disposes the previous pair. The renderer is closed before the
    // descriptor it reads from.
    DisposableEffect(holder) {
        onDispose {
            holder?.second?.close()
            holder?.first?.close()
        }
    }
    val renderer = holder?.second
    if (renderer == null) {
        Text("Couldn't read this PDF.", color = c.secondary, style = Theme.subhead)
        return
    }
    // Read once per composition. The list below has one item per page index.
    val count = renderer.pageCount
    Zoomable {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items((0 until count).toList()) { i ->
                // Rasterize the page to a bitmap at 2× the point size.
                val bmp by produceState<Bitmap?>(null, renderer, i) {
                    value = renderer.openPage(i).use { page ->
                        val b = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        // A new bitmap starts transparent, so it is filled white to keep page
                        // backgrounds from showing the dark app background.
                        b.eraseColor(Color.WHITE)
                        page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        b
                    }
                }
                // The value is null until the page has rendered, and in that state the item has no
                // content.
                bmp?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                }
            }
        }
    }
}

/**
 * Before downloading, resolve a Schoology new-gate material page
 * (`/materials/gp/<id>`) to its Schoology file link. Other links download
 * directly.
 */
@Throws(EngineError.Parse::class, FileStore.NoFile::class)
private suspend fun realFile(model: AppModel, t: FileTarget): FileTarget {
    val u = Uri.parse(t.url)
    // Any link on another host, or whose path lacks the material segment, is returned unchanged. A
    // null path counts as empty.
    if (u.host != Engine.HOST || !(u.path ?: "").contains("/materials/gp/")) return t
    // New-gate page: resolve the file links, preferring the Schoology one.
    val name = "material"
    // The page path is passed to the engine's "material" call as its only argument, and raw JSON
    // comes back.
    val raw = model.engine.callRaw(name, jsonArgs(mapOf("path" to u.path)))
    val m = try {
        // Keys are converted with EngineJson.camel before decoding. Any decode exception is
        // rethrown as EngineError.Parse naming the call.
        EngineJson.json.decodeFromJsonElement(Material.serializer(), EngineJson.camel(raw))
    } catch (e: Exception) {
        throw EngineError.Parse("decode $name: ${e.message}")
    }
    // Each file url is passed through WebConfig.abs before its host is compared.
    val files = m.files.map { WebConfig.abs(it.url) }
    // Only the Schoology file link is used; no link is an error.
    val file = files.firstOrNull { Uri.parse(it).host == Engine.HOST }
        ?: throw FileStore.NoFile()
    // The original title is kept, so the viewer header does not change after resolution.
    return FileTarget(file, t.title)
}

/**
 * Scale and offsets are updated only on events with two or more pointer changes, and scale is
 * clamped to 1..5. For example, scale 4 with a pinch factor of 1.5 gives 6, which is clamped to 5.
 * Whenever scale sits at 1 the offsets are reset to zero.
 */
suspend fun AwaitPointerEventScope.detectZoomAndPan(
    scale: MutableFloatState,
    dx: MutableFloatState,
    dy: MutableFloatState
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // Single-pointer events change nothing and are not consumed, so one-finger drags pass
        // through to other handlers.
        if (event.changes.size >= 2) {
            // Pinch zoom + pan with 2+ fingers
            val zoomChange = event.calculateZoom()
            scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
            val pan = event.calculatePan()
            if (scale.floatValue == 1f) {
                dx.floatValue = 0f
                dy.floatValue = 0f
            } else {
                dx.floatValue += pan.x
                dy.floatValue += pan.y
            }
            // Consume the changes so multi-finger gestures aren't handled elsewhere
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}

suspend fun ProduceStateScope<Bitmap?>.loadPdfPage(renderer: PdfRenderer, index: Int) {
    // Rendering happens on the IO dispatcher, and only the resulting bitmap is assigned back to
    // the produced state.
    value = withContext(Dispatchers.IO) {
        renderPdfPage(renderer, index)
    }
}

/**
 * Every page is rendered 1400 px wide and its height follows the aspect ratio, truncated. A
 * 612×792 page gives 1400×1811, since 1400×792/612 ≈ 1811.76.
 */
fun renderPdfPage(renderer: PdfRenderer, index: Int): Bitmap =
    // Serialize access to the shared renderer across parallel page loads
    synchronized(renderer) {
        renderer.openPage(index).use { page ->
            val targetW = 1400
            val targetH = (targetW * page.height.toFloat() / page.width).toInt()
            val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
            // Fill with white before rendering the page onto it
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        }
    }

/**
 * Disposal closes the renderer first and then its descriptor. A null holder makes dispose do
 * nothing.
 */
class PdfHolderDisposable(
    private val holder: Pair<ParcelFileDescriptor, PdfRenderer>?
) : DisposableEffectResult {
    override fun dispose() {
        holder?.second?.close()
        holder?.first?.close()
    }
}

/**
 * Maps a list index to the key of the item at that index. An index outside the list throws
 * IndexOutOfBoundsException.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}

/**
 * Maps an index to the content type of that item, and the result may be null.
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}

/**
 * Returns null for every item it is given.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
