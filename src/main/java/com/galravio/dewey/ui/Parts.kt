package com.galravio.dewey.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.ArrowOutward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemType
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.coachTarget
import kotlinx.coroutines.launch
import java.util.Date

// The small parts every screen is built from, in the app's palette (C) and type (Theme).

/** A rounded card surface holding a column. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp,
    gap: Dp = 0.dp,
    radius: Dp = Theme.Radius.card,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier.fillMaxWidth().clip(RoundedCornerShape(radius)).background(C.card).padding(padding),
    verticalArrangement = Arrangement.spacedBy(gap),
    content = content,
)

/** A hairline in the divider colour, inset by [start]. */
@Composable
fun Divider(start: Dp = 0.dp) =
    HorizontalDivider(Modifier.padding(start = start), thickness = Dp.Hairline, color = C.divider)

/**
 * A scrolling page column inside [padding], with pull to refresh when [onRefresh] is given; the
 * spinner shows until it returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScrollPage(
    padding: PaddingValues = PaddingValues(0.dp),
    onRefresh: (suspend () -> Unit)? = null,
    spacing: Dp = Theme.Space.m,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tied to this composition, so a refresh still running is cancelled when the page leaves.
    val scope = rememberCoroutineScope()
    // True from the pull until onRefresh returns, throws or is cancelled, because the reset sits
    // in a finally block.
    var refreshing by remember { mutableStateOf(false) }
    val page = Modifier.fillMaxSize().padding(padding)
    // One lambda, so both branches place the same scrolling column.
    val column: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.Space.l, vertical = Theme.Space.m),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
    // Without onRefresh there is no pull gesture, only a plain Box with the same padding.
    if (onRefresh == null) Box(page) { column() }
    else PullToRefreshBox(refreshing, onRefresh = {
        scope.launch {
            refreshing = true
            // The finally block clears the spinner even when onRefresh throws or the page's scope
            // is cancelled.
            try { onRefresh() } finally { refreshing = false }
        }
    }, modifier = page) { column() }
}

/** The large title of a tab's root screen, with [sub] under it, [trailing] and the Settings gear. */
@Composable
fun ScreenHeader(title: String, sub: String? = null, trailing: @Composable () -> Unit = {}) {
    val nav = LocalNav.current
    // The gear opens Settings at the page of the tab it sits on.
    val page = listOf(SettingsPage.TODO, SettingsPage.GRADES, SettingsPage.INBOX, SettingsPage.CLASSES).getOrNull(nav.tab)
    Row(Modifier.fillMaxWidth().padding(top = Theme.Space.s), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = Theme.display, color = C.text)
            if (sub != null) Text(sub, style = Theme.subhead, color = C.secondary)
        }
        // trailing sits between the title column and the gear, so the gear stays rightmost.
        trailing()
        IconButton(
            onClick = { page?.let { nav.openSettings(it) } ?: nav.push(Route.Settings) },
            modifier = Modifier.coachTarget("gear.${page?.name?.lowercase()}"),
        ) { Icon(Icons.Outlined.Settings, contentDescription = "Settings", tint = C.secondary) }
    }
}

/**
 * A pushed screen: back arrow (nav.pop()), [title], [actions], then [under] below the bar; [content]
 * gets the bars' padding.
 */
@Composable
fun DetailScaffold(
    title: String,
    actions: @Composable RowScope.() -> Unit = {},
    under: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    val nav = LocalNav.current
    // Window insets are zeroed, so content padding comes only from the bars; the top bar applies
    // the status-bar padding itself.
    Scaffold(
        containerColor = C.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            Column(Modifier.background(C.background).statusBarsPadding()) {
                // The bar is a fixed 52 dp tall, whatever the title's length.
                Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { nav.pop() }) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = C.accent)
                    }
                    // Weight 1 gives the title all the room left beside the back button and the
                    // actions, and cuts a long title to one line with an ellipsis.
                    Text(
                        title, Modifier.weight(1f), style = Theme.headline, color = C.text,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    actions()
                }
                // under sits inside the same background column as the bar, so it stays with the
                // top bar rather than scrolling with content.
                under()
            }
        },
        bottomBar = bottomBar,
        content = content,
    )
}

/** A centred note for an empty list; [showCheck] shows a check for "all done". */
@Composable
fun EmptyState(title: String, message: String? = null, icon: ImageVector? = null, showCheck: Boolean = false) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = Theme.Space.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Theme.Space.s),
    ) {
        // showCheck overrides icon with a check in the good colour; otherwise icon is drawn in the
        // tertiary colour, and nothing is drawn when icon is null.
        val shown = if (showCheck) Icons.Outlined.CheckCircle else icon
        if (shown != null) Icon(shown, null, Modifier.size(40.dp), tint = if (showCheck) C.good else C.tertiary)
        Text(title, style = Theme.headline, color = C.text, textAlign = TextAlign.Center)
        if (message != null) Text(message, style = Theme.subhead, color = C.secondary, textAlign = TextAlign.Center)
    }
}

/** The error's text, a retry and a link that opens [url] (the page on Schoology). */
@Composable
fun ErrorState(
    error: EngineError,
    url: String? = null,
    onRetry: (() -> Unit)? = null,
    onOpen: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(vertical = Theme.Space.l),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Theme.Space.s),
    ) {
        Icon(Icons.Outlined.ErrorOutline, null, tint = C.late)
        Text(error.text, style = Theme.subhead, color = C.secondary, textAlign = TextAlign.Center)
        // The retry pill appears only when onRetry is given.
        if (onRetry != null) PillButton("Try again", onClick = onRetry)
        // The link needs both url and onOpen; a click hands url back to the caller, which decides
        // how to open it.
        if (url != null && onOpen != null) {
            Text(
                "Open in Schoology", style = Theme.subhead, color = C.accent,
                modifier = Modifier.clickable { onOpen(url) }.padding(Theme.Space.xs),
            )
        }
    }
}

/** "Updated 3 min ago", led by the error's text when the last refresh failed. Nothing without either. */
@Composable
fun AsOfBanner(asOf: Date?, error: EngineError?) {
    // Returns before emitting anything, so the banner takes no space.
    if (asOf == null && error == null) return
    // Parts are joined with a middle dot: a failed refresh with a time shows the error text ·
    // Updated 3 min ago, and one without a time shows only the error text.
    val text = listOfNotNull(error?.text, asOf?.let { "Updated ${Fmt.ago(it)}" }).joinToString(" · ")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Theme.Space.xs)) {
        if (error != null) Icon(Icons.Outlined.CloudOff, null, Modifier.size(14.dp), tint = C.late)
        Text(text, style = Theme.footnote, color = if (error != null) C.late else C.tertiary)
    }
}

/** Grey placeholder rows in a card while a list loads. */
@Composable
fun SkeletonRows(count: Int = 3) {
    // The card is announced once as Loading; the placeholder bars carry no semantics of their own.
    Card(Modifier.semantics { contentDescription = "Loading" }, padding = Theme.Space.l, gap = Theme.Space.l) {
        repeat(count) {
            Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.xs)) {
                // Each placeholder row is a short label bar, 40% of the width, over a longer value
                // bar at 80%.
                Box(Modifier.fillMaxWidth(0.4f).height(10.dp).clip(RoundedCornerShape(3.dp)).background(C.divider))
                Box(Modifier.fillMaxWidth(0.8f).height(14.dp).clip(RoundedCornerShape(3.dp)).background(C.divider))
            }
        }
    }
}

/** A small rounded button: tinted in [color], or solid when [filled] or [selected]; [arrow] marks a link out. */
@Composable
fun PillButton(
    title: String,
    color: Color = C.accent,
    filled: Boolean = false,
    selected: Boolean = false,
    arrow: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // selected is styled the same as filled: a solid colour background with onAccent text and
    // icon.
    val solid = filled || selected
    val fg = if (solid) C.onAccent else color
    Row(
        modifier.clip(CircleShape).background(if (solid) color else color.copy(alpha = 0.11f))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Theme.Space.xs),
    ) {
        // One line only; a long title is clipped rather than wrapped.
        Text(title, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = fg, maxLines = 1)
        if (arrow) Icon(Icons.Outlined.ArrowOutward, null, Modifier.size(14.dp), tint = fg)
    }
}

/** A full-width button: solid in [color] when [primary], else tinted; [external] marks a link out. */
@Composable
fun WideButton(
    title: String,
    icon: ImageVector? = null,
    primary: Boolean = true,
    color: Color = C.accent,
    enabled: Boolean = true,
    external: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val fg = if (primary) C.onAccent else color
    // A disabled button keeps its size but is drawn at 40% opacity and ignores clicks.
    Row(
        modifier.fillMaxWidth().heightIn(min = 50.dp).alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(Theme.Radius.card))
            .background(if (primary) color else color.copy(alpha = 0.11f))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = Theme.Space.l),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Theme.Space.s, Alignment.CenterHorizontally),
    ) {
        // Icon, title and link mark are centred together as one group.
        if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = fg)
        Text(title, style = Theme.headline, color = fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (external) Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(16.dp), tint = fg)
    }
}

/**
 * The alternatives, tried in order at each position, are [label](url) with no space or ")" in the
 * url, **strong**, *em*, and _em_. The underscore form counts only where the underscores do not
 * touch word characters, so snake_case_names stay plain. Groups 1 to 5 are label, url, strong,
 * star emphasis and underscore emphasis, and each body stops at the first closing marker.
 */
private val inlineMd = Regex("""\[([^\]]+)]\(([^)\s]+)\)|\*\*(.+?)\*\*|\*(.+?)\*|(?<!\w)_(.+?)_(?!\w)""")

/** The engine's markdown: paragraphs, **strong**, *emphasis* and [links](url) that call [onOpen]. */
@Composable
fun MarkdownText(text: String, onOpen: (String) -> Unit) {
    // One style for every link: accent colour, underlined.
    val link = TextLinkStyles(SpanStyle(color = C.accent, textDecoration = TextDecoration.Underline))
    Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
        // Paragraphs split on blank lines, even lines holding only spaces; a single newline stays
        // inside its paragraph's Text as a line break.
        text.trim().split(Regex("\n\\s*\n")).filter { it.isNotBlank() }.forEach { para ->
            Text(inline(para.trim(), link, onOpen), style = Theme.body, color = C.text)
        }
    }
}

/**
 * Walks the matches left to right, copying the plain text between them and styling each match's
 * content without its markers. For example, "see [docs](u) **now**" gives "see docs now", with
 * docs a link to u and now in bold.
 */
private fun inline(s: String, link: TextLinkStyles, onOpen: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    var at = 0
    for (m in inlineMd.findAll(s)) {
        append(s.substring(at, m.range.first))
        at = m.range.last + 1
        // Groups that took no part in the match come back as empty strings, which is how the when
        // below tells which alternative matched.
        val (label, url, strong, em, em2) = m.destructured
        when {
            // A link is picked by a non-empty url, and the pattern needs at least one url
            // character, so every link match lands here.
            url.isNotEmpty() -> withLink(LinkAnnotation.Clickable(url, link) { onOpen(url) }) { append(label) }
            strong.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(strong) }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(em + em2) }
        }
    }
    // The tail after the last match, or the whole string when nothing matched.
    append(s.substring(at))
}

/** A card headed by a [SectionLabel]. */
@Composable
fun LabeledCard(label: String, content: @Composable ColumnScope.() -> Unit) =
    Card(padding = Theme.Space.l, gap = Theme.Space.s) {
        SectionLabel(label)
        content()
    }

/** Small caps-style heading over a group. */
@Composable
fun SectionLabel(text: String) =
    Text(text, style = Theme.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp), color = C.secondary)

/** The "NEW" marker on a fresh grade. */
@Composable
fun NewTag() = Text(
    "NEW", style = Theme.ribbon, color = C.onAccent,
    modifier = Modifier.clip(RoundedCornerShape(Theme.Radius.tag)).background(C.accent).padding(horizontal = 6.dp, vertical = 2.dp),
)

/** A count in a soft accent capsule. */
@Composable
fun CountBadge(text: String) = Text(
    text, style = Theme.caption.copy(fontWeight = FontWeight.SemiBold), color = C.accent,
    modifier = Modifier.clip(CircleShape).background(C.accentSoft).padding(horizontal = 8.dp, vertical = 2.dp),
)

/** The item's type as a tag: tests stand out in the late colour. */
@Composable
fun TypeTag(type: ItemType) {
    // Only EXAM gets the late colours; any other type uses secondary text on tagSoft.
    val exam = type == ItemType.EXAM
    Text(
        type.label.uppercase(), style = Theme.ribbon, color = if (exam) C.late else C.secondary,
        modifier = Modifier.clip(RoundedCornerShape(Theme.Radius.tag)).background(if (exam) C.lateSoft else C.tagSoft)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A thin upright bar marking a test; empty for an assignment. */
@Composable
fun TypeBar(type: ItemType, modifier: Modifier = Modifier) = Box(
    modifier.width(3.dp).clip(RoundedCornerShape(2.dp))
        .background(if (type == ItemType.EXAM) C.late else Color.Transparent),
)

/** Widens the element by [x] on each side, e.g. to reach past a page's side padding. */
fun Modifier.bleed(x: Dp): Modifier = layout { m, c ->
    val px = x.roundToPx()
    // The child is measured with room widened by twice px, then reported that much narrower and
    // placed px to the left, so it overhangs by x on each side without pushing its neighbours.
    // With x = 16 dp in a 300 dp slot, the child is measured up to 332 dp wide and drawn from -16
    // to 316 dp.
    val p = m.measure(c.offset(horizontal = 2 * px))
    layout(p.width - 2 * px, p.height) { p.place(-px, 0) }
}

/** The colour of a grade change: good when it rose, late when it fell, secondary when unmoved. */
@Composable
fun impactColor(d: Double): Color = when {
    // Fmt.unmoved is checked first, so a change it counts as no change shows secondary whatever
    // its sign.
    Fmt.unmoved(d) -> C.secondary
    d > 0 -> C.good
    else -> C.late
}

/** A class's colour, by its place in the course list. */
@Composable
fun classColor(sectionId: String): Color =
    Theme.classColor(LocalModel.current.courses.indexOfFirst { it.sectionId == sectionId }, C.dark)

/** A class's spine on the shelf, by its place in the course list. */
@Composable
fun spineColor(sectionId: String): Color =
    Theme.spineColor(LocalModel.current.courses.indexOfFirst { it.sectionId == sectionId })

/** The bottom bar's tabs, each tagged for the tour as `tab.<i>`. */
@Composable
fun RowScope.RootNavItems(nav: Nav) {
    // One colour set shared by every tab item.
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = C.accent, selectedTextColor = C.accent, indicatorColor = C.accentSoft,
        unselectedIconColor = C.secondary, unselectedTextColor = C.secondary,
    )
    // A tab's index is its selection key, its tour tag and the index ScreenHeader uses to pick
    // that tab's Settings page.
    tabs.forEachIndexed { i, t ->
        NavigationBarItem(
            selected = nav.tab == i,
            onClick = { nav.select(i) },
            icon = { Icon(t.icon, contentDescription = null) },
            label = { Text(t.title) },
            modifier = Modifier.coachTarget("tab.$i"),
            colors = colors,
        )
    }
}
