/*
 * Builds the app's navigation chrome in Compose: a modal left drawer wrapped around the screen
 * content, a top bar with a burger and an account menu, the drawer sheet that lists agents and
 * Molgs above a usage meter and three destination links, and shared title and button widgets.
 * ObrerelShell collects the agent and Molg lists from Repo as state and passes them, with the
 * drawer state and a coroutine scope, to the drawer content and the main content, so each new list
 * emission recomposes the sidebar. The chosen destination arrives as `current` and changes only
 * through the callbacks. RailUsage takes a nullable Meter and falls back to zeros and dashes when
 * it is absent.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.data.Agent
import ai.obrerel.app.data.Meter
import ai.obrerel.app.data.Molg
import ai.obrerel.app.data.Repo
import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.launch

/**
 * The app shell: a collapsible left sidebar opened from the burger in the
 * top bar, with your Obrerel on top and the destinations below.
 */
@Composable
fun ObrerelShell(
    current: Dest,
    onDestChange: (Dest) -> Unit,
    onNewAgent: () -> Unit,
    onOpenAgent: (Agent) -> Unit,
    onOpenMolg: (Molg) -> Unit,
    onSignedOut: () -> Unit,
    meter: Meter,
    compact: Boolean = false,
    content: @Composable (PaddingValues) -> Unit,
) {
    // rememberDrawerState keeps the open or closed value across recompositions, so the drawer
    // starts closed only when the shell first enters composition.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // DrawerState.open and close are suspend functions, so click handlers need a scope to call
    // them; jobs launched in this scope are cancelled when the shell leaves composition.
    val scope = rememberCoroutineScope()
    // The no-argument collectAsState overload exists only for StateFlow, so Repo.agents() must
    // return one; the State object itself is handed down, and reading its value there is what
    // makes the sidebar track later emissions.
    val agents = Repo.agents().collectAsState()
    val molgs = Repo.molgs().collectAsState()

    ModalNavigationDrawer(
        // A compact (locked) drawer can't be swiped open.
        gesturesEnabled = !compact,
        drawerState = drawer,
        scrimColor = Color(0x9E040405),
        drawerContent = {
            ObrerelShellDrawerContent(agents, molgs, meter, current, scope, drawer, onDestChange, onNewAgent, onOpenAgent, onOpenMolg)
        },
    ) {
        // Locking the drawer also closes it.
        LaunchedEffect(compact) { if (compact) drawer.close() }
        // The top bar (ObrerelShellChrome) is left out while compact.
        ObrerelShellContent(drawer, compact, scope, onDestChange, onSignedOut, content)
    }
}

/**
 * Draws the top bar: a burger that calls onShowDrawer, the wordmark lockup, and an overflow menu
 * with the signed-in address and entries for settings and sign-out. The menu's open flag is local
 * to this composable, and each entry clears it before running its callback, so the menu is already
 * dismissed when the caller navigates away or signs out.
 */
@Composable
internal fun TopBar(
    onShowDrawer: () -> Unit,
    onOpenSettings: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Remembered here, so the menu always starts closed when the bar re-enters composition.
    var menu by remember { mutableStateOf(false) }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xE6060A09))
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Burger(onShowDrawer)
            Lockup(avatarSize = 22.dp, textSize = 15.5.sp)
            // The weighted spacer takes all the leftover width, pushing the menu button to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            // The Box gives DropdownMenu an anchor, so the popup opens at the icon button rather
            // than at the row's start.
            Box {
                IconButton(onClick = { menu = true }) {
                    Text("⾕", color = ThemeColors.ink, fontSize = 18.sp)
                }
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                    containerColor = ThemeColors.panel,
                ) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                        Text("signed in as", color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
                        // A null email shows an em dash instead of an empty line.
                        Text(Repo.email ?: "—", color = ThemeColors.dim, style = MaterialTheme.typography.labelSmall)
                    }
                    HorizontalDivider(color = ThemeColors.lineSoft)
                    // Setting menu to false before the callback matters when the callback leaves
                    // this screen, since the popup would otherwise stay open for one more frame.
                    DropdownMenuItem(
                        text = { Text("Account & settings") },
                        onClick = { menu = false; onOpenSettings() },
                        leadingIcon = { Text("⚙", color = ThemeColors.faint) },
                    )
                    DropdownMenuItem(
                        text = { Text("Sign out") },
                        onClick = { menu = false; onSignOut() },
                        leadingIcon = { Text("⎋", color = ThemeColors.faint) },
                    )
                }
            }
        }
        HorizontalDivider(color = ThemeColors.line)
    }
}

/** The 3-bar burger that opens the left sidebar. */
@Composable
private fun Burger(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The bars are measured in pixels from the canvas size. With an 11dp height and 1.7dp
        // bars, slot = (11 - 5.1) / 2 = 2.95dp, so the bar tops are at 0, 4.65 and 9.3dp and the
        // last bar ends exactly at 11dp.
        Canvas(Modifier.size(width = 17.dp, height = 11.dp)) {
            val barH = 1.7.dp.toPx()
            // Three bars and two equal gaps always fill the full canvas height, so changing the
            // canvas height or barH respaces the bars without moving the bottom edge.
            val slot = (size.height - barH * 3f) / 2f
            for (i in 0..2) {
                drawRect(
                    brush = SolidColor(ThemeColors.ink),
                    topLeft = Offset(0f, i * (barH + slot)),
                    size = Size(size.width, barH),
                )
            }
        }
    }
}

/**
 * Pairs a fixed bot avatar with a two-tone wordmark. The caller chooses the avatar and text size,
 * so the top bar and the sidebar header can draw it at different scales.
 */
@Composable
private fun Lockup(avatarSize: Dp, textSize: TextUnit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BotAvatar(feature = "orbit", color = "sea", size = avatarSize, accent = "accent")
        Text(
            buildAnnotatedString {
                // Both spans sit in one annotated string, so they are laid out as a single word
                // with no gap between the two colours.
                withStyle(SpanStyle(color = ThemeColors.ink, fontWeight = FontWeight.SemiBold)) { append("astar") }
                withStyle(SpanStyle(color = ThemeColors.dim, fontWeight = FontWeight.SemiBold)) { append("ii") }
            },
            fontSize = textSize,
        )
    }
}

/**
 * Fills the drawer sheet at a fixed 292dp width: a header with a close button, a new-agent button,
 * a scrolling list of agents followed by Molgs, then the usage meter and the destination links at
 * the bottom. It holds no state of its own, and every tap leaves through a callback.
 */
@Composable
internal fun Rail(
    agents: List<Agent>,
    molgs: List<Molg>,
    meter: Meter?,
    current: Dest,
    onClose: () -> Unit,
    onNewAgent: () -> Unit,
    onOpenAgent: (Agent) -> Unit,
    onOpenMolg: (Molg) -> Unit,
    onNavigate: (Dest) -> Unit,
) {
    ModalDrawerSheet(
        drawerContainerColor = ThemeColors.ground,
        drawerShape = RectangleShape,
        drawerTonalElevation = 0.dp,
        modifier = Modifier.width(292.dp),
    ) {
        // Only the identity list below is weighted, so it takes the leftover height and scrolls
        // while the header and footer keep their natural sizes.
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 14.dp, vertical = 14.dp)) {
            // Header — lockup + close button.
            Row(
                Modifier.fillMaxWidth().padding(start = 6.dp, end = 2.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Lockup(avatarSize = 20.dp, textSize = 15.sp)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onClose, modifier = Modifier.size(34.dp)) {
                    Text("‹", color = ThemeColors.faint, fontSize = 16.sp)
                }
            }
            HorizontalDivider(color = ThemeColors.lineSoft)
            Spacer(Modifier.height(12.dp))

            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp).clickable(onClick = onNewAgent),
                shape = RoundedCornerShape(9.dp),
                color = Color(0xFFF7F5F0),
            ) {
                Text(
                    "+ New agent",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "YOUR OBREREL",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = ThemeColors.faint,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.5.sp,
            )

            // Your identities: agents, then Molgs.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The placeholder appears only when both lists are empty; if either has entries,
                // the loops below draw those rows instead.
                if (agents.isEmpty() && molgs.isEmpty()) {
                    Text(
                        "None yet.",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = ThemeColors.faint,
                        fontSize = 11.sp,
                    )
                }
                // A blank or whitespace-only name falls back to templateId. Avatar values that are
                // missing or not Strings fall back to "plain" and "sea": for example,
                // mapOf("feature" to 3) gives feature "plain".
                agents.forEach { a ->
                    RailBot(
                        name = a.name.ifBlank { a.templateId },
                        subtitle = a.surface,
                        feature = a.avatar?.get("feature") as? String ?: "plain",
                        color = a.avatar?.get("color") as? String ?: "sea",
                    ) { onOpenAgent(a) }
                }
                // Molg rows use the same avatar fallbacks, but a blank name becomes "Astari" and
                // the subtitle is always "general".
                molgs.forEach { m ->
                    RailBot(
                        name = m.name.ifBlank { "Astari" },
                        subtitle = "general",
                        feature = m.avatar?.get("feature") as? String ?: "plain",
                        color = m.avatar?.get("color") as? String ?: "sea",
                    ) { onOpenMolg(m) }
                }
            }

            // Footer — usage meter, then the three destinations.
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = ThemeColors.lineSoft)
            Spacer(Modifier.height(10.dp))
            // A null meter is passed through unchanged, and RailUsage draws its empty state for
            // it.
            RailUsage(meter)
            Spacer(Modifier.height(6.dp))
            // Each link compares itself with current to decide its highlight, so at most one of
            // these three is active for a given Dest.
            RailLink(Dest.Home, Icons.Filled.Home, current, onNavigate)
            RailLink(Dest.Activity, Icons.Filled.Schedule, current, onNavigate)
            RailLink(Dest.Identities, Icons.Outlined.Badge, current, onNavigate)
            // A Spacer with only navigationBarsPadding has no size of its own, so its height
            // equals the bottom system-bar inset, which keeps the last link above the navigation
            // bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * One tappable row per agent or Molg, with the avatar, the name and a small monospace subtitle.
 * The whole row, clipped to its rounded shape, is the click target.
 */
@Composable
private fun RailBot(
    name: String,
    subtitle: String,
    feature: String,
    color: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        BotAvatar(feature = feature, color = color, size = 24.dp)
        // weight(1f) gives the name the width left over after the avatar and subtitle are
        // measured, so a long name is cut off with an ellipsis instead of pushing the subtitle off
        // the row.
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = ThemeColors.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(subtitle, color = ThemeColors.faint, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

@Composable
private fun RailLink(
    link: Dest,
    icon: ImageVector,
    current: Dest,
    onNavigate: (Dest) -> Unit,
) {
    // The active state depends only on equality between link and current, as Dest defines it.
    val active = link == current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) Color(0x14E8E4D8) else Color.Transparent)
            .clickable { onNavigate(link) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The null content description keeps accessibility services off the icon; the label beside
        // it supplies the spoken text.
        Icon(
            icon, null,
            modifier = Modifier.size(15.dp),
            tint = if (active) ThemeColors.accent else ThemeColors.faint,
        )
        Text(
            link.label,
            color = if (active) ThemeColors.accent else ThemeColors.faint,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Month (or "guest") and cloud minutes used over cap, a colour-changing
 *  bar over the cloud cap, and on tap the per-pool minute lines and the
 *  plan underneath. */
@Composable
private fun RailUsage(meter: Meter?) {
    // Whether the breakdown is expanded is local and remembered, so it returns to collapsed
    // whenever the rail leaves composition.
    var open by remember { mutableStateOf(false) }
    // With a null meter these defaults give "0 / 0", an empty bar, the accent colour and no
    // exhausted styling.
    val used = meter?.cloudUsed ?: 0L
    val cap = meter?.cloudCap ?: 0L
    val frac = meter?.cloudFraction ?: 0f
    val exhausted = meter?.cloudExhausted == true
    // The exhausted case is tested first and so takes precedence over the threshold. A fraction of
    // 0.85 that is not exhausted gives amber, and 0.5 gives accent.
    val barColor = when {
        exhausted -> ThemeColors.red
        frac >= 0.8f -> ThemeColors.amber
        else -> ThemeColors.accent
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { open = !open }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // meter is a parameter, so after the null branch the compiler smart-casts it to non-null
        // for the lifetime and month branches.
        val head = when {
            meter == null -> "—"
            // A lifetime plan shows "guest" even when a month is set.
            meter.plan.lifetime -> "guest"
            else -> meter.month
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(head, color = ThemeColors.faint, style = MaterialTheme.typography.labelSmall)
            Text(
                "$used / $cap",
                color = if (exhausted) ThemeColors.red else ThemeColors.dim,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(7.dp))
        Row(
            Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(3.dp))
                .background(ThemeColors.lineSoft),
        ) {
            // Row weights must be greater than zero, which is why each box is added only when its
            // share is positive. With frac 0.25 the filled box gets weight 0.25 and the empty one
            // 0.75, so a quarter is coloured; at 1 or above only the filled box is added, and the
            // bar is full.
            if (frac > 0f) Box(Modifier.weight(frac).fillMaxHeight().background(barColor))
            if (frac < 1f) Box(Modifier.weight(1f - frac).fillMaxHeight())
        }
        // The breakdown rows are composed only while expanded, so collapsing removes them instead
        // of hiding them.
        if (open) {
            Spacer(Modifier.height(9.dp))
            UsageRow(ThemeColors.accent, "Cloud minutes", used, cap)
            // The browser row shows meter.extension against browserCap; with a null meter both are
            // 0, and the row shows just "0".
            UsageRow(ThemeColors.mint, "Browser minutes", meter?.extension ?: 0L, meter?.browserCap ?: 0L)
            // Desktop minutes have no cap here; the row appears only once
            // the account has used them.
            if ((meter?.desktop ?: 0L) > 0L) {
                // Passing cap 0 makes UsageRow print only the used count.
                UsageRow(ThemeColors.amber, "Desktop minutes", meter?.desktop ?: 0L, 0L)
            }
            Spacer(Modifier.height(7.dp))
            // With no meter, or a null plan label, this reads "— plan".
            Text(
                "${meter?.plan?.label ?: "—"} plan",
                color = ThemeColors.faint,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * A cap of zero or less means the row shows only the used count. For example, used 12 with cap 60
 * shows "12 / 60", while cap 0 shows "12", which is also how the cloud row appears when the meter
 * reports no cap.
 */
@Composable
private fun UsageRow(color: Color, label: String, used: Long, cap: Long) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(color))
        Text(label, Modifier.weight(1f), color = ThemeColors.faint, fontSize = 11.sp)
        Text(
            if (cap > 0L) "$used / $cap" else used.toString(),
            color = ThemeColors.dim,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** Big page title with an optional right-side action. */
@Composable
fun ViewTitle(text: String, action: (@Composable () -> Unit)? = null) {
    // SpaceBetween pushes the action to the end of the row. With a null action, only the title is
    // placed, at the start.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text,
            color = ThemeColors.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.44).sp,
        )
        action?.invoke()
    }
}

/** Solid accent button. */
@Composable
fun SolidButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The clip comes before clickable so the ripple is bounded by the rounded shape. When
    // disabled, clickable ignores taps and the fill drops to 60% alpha, while the text keeps its
    // colour.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (enabled) ThemeColors.accent else ThemeColors.accent.copy(alpha = 0.6f),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            color = ThemeColors.accentInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** Ghost button — near-transparent fill, hairline outline. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike SolidButton, this button has no enabled flag, so it always accepts taps; the clip
    // before clickable keeps the ripple inside the rounded outline.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = Color(0x08E8E4D8),
        border = BorderStroke(1.dp, ThemeColors.line),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            color = ThemeColors.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
        )
    }
}
