/*
 * Builds the main window: a title bar passed to the caller's `titleBar` slot, then either the
 * first-run page or a sidebar with the chosen screen. A start-up effect checks the changelog,
 * loads the theme pack, and then saves settings each time they change. Closing the window saves
 * settings immediately. Overlays come from `state`: a toast that clears itself, an info dialog, a
 * confirm dialog and the changelog dialog. Each overlay is shown while its field is non-null and
 * hidden when the field is set back to null.
 */
package dnz.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.withContext

/**
 * `getValue` below throws for a `Screen` missing from this map, so a new screen needs an icon here
 * and a branch in the `when` further down.
 */
private val screenIcons = mapOf(
    Screen.Home to Icons.Filled.Home,
    Screen.Profiles to Icons.Filled.List,
    Screen.Mods to Icons.Filled.Build,
    Screen.Servers to Icons.Filled.Share,
    Screen.Settings to Icons.Filled.Settings,
    Screen.Account to Icons.Filled.AccountCircle,
)

/** The main window's content: title bar, sidebar, the chosen screen and the state's overlays. */
@Composable
fun LauncherApp(
    state: LauncherState,
    titleBar: @Composable (@Composable () -> Unit) -> Unit,
    onMinimize: () -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on `Unit`, this runs once while the composable stays in the tree; the steps are
    // sequential, and `collectLatest` never returns, so any code placed after it would never run.
    LaunchedEffect(Unit) {
        Changelog.checkAtStart(state)
        withContext(Dispatchers.IO) { ThemePack.load() }
        // Every change a screen makes to what Settings keeps is saved shortly after.
        snapshotFlow { Settings.snapshot(state) }.drop(1).collectLatest { snap ->
            delay(300)
            // `collectLatest` cancels this block when a newer snapshot arrives, so the delay acts
            // as a debounce: changes 100 ms apart keep restarting it, and only the last snapshot
            // is written. `drop(1)` skips the value present at start, so opening the launcher
            // writes nothing.
            withContext(Dispatchers.IO) { Settings.save(snap) }
        }
    }
    // Closing the launcher saves at once, so a change made just before is not lost.
    DisposableEffect(Unit) { onDispose { Settings.save(Settings.snapshot(state)) } }
    // Keyed on `toast`, so a new message cancels the previous delay and gets its full 3.5 s; when
    // the field is reset to null the effect restarts and does nothing.
    LaunchedEffect(state.toast) {
        if (state.toast != null) { delay(3500); state.toast = null }
    }

    // The Box stacks its children in order: the theme background at 35 % opacity, then the page,
    // then the toast on top.
    Box(Modifier.fillMaxSize().background(Dnz.background)) {
        ThemePack.background?.let {
            Image(it, null, Modifier.fillMaxSize().alpha(0.35f), contentScale = ContentScale.Crop)
        }
        Column(Modifier.fillMaxSize()) {
            // The caller receives this row as content and decides what wraps it.
            titleBar {
                Row(
                    Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(dnzLogo, null, Modifier.size(20.dp), colorFilter = Dnz.logoFilter)
                    Spacer(Modifier.width(8.dp))
                    Text("DNZ Launcher", color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // The account pill is hidden until first-run setup is done.
                    if (state.setupDone) AccountPill(state)
                    Spacer(Modifier.width(8.dp))
                    TitleButton(Icons.Filled.KeyboardArrowDown, onMinimize)
                    TitleButton(Icons.Filled.Close, onClose)
                }
            }
            // Until `setupDone` is set, the first-run page replaces the sidebar and every screen.
            if (!state.setupDone) {
                FirstRunPage(state)
            } else Row(Modifier.fillMaxSize()) {
                Column(
                    Modifier.width(100.dp).fillMaxHeight().background(Dnz.sidebar).padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Sidebar entries follow the declaration order of `Screen`; the current one
                    // gets an accent tint, and a click switches `state.screen`.
                    Screen.values().forEach { s ->
                        val on = state.screen == s
                        Column(
                            Modifier.padding(4.dp).width(88.dp).clip(RoundedCornerShape(12.dp))
                                .background(if (on) Dnz.accent.copy(alpha = 0.16f) else Dnz.sidebar)
                                .dnzClickable { state.screen = s }
                                .padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(screenIcons.getValue(s), null, Modifier.size(22.dp), tint = if (on) Dnz.accent else Dnz.muted)
                            // The label key is the enum name in lower case, e.g. `Screen.Servers`
                            // gives "servers".
                            Text(state.t(s.name.lowercase()), color = if (on) Dnz.text else Dnz.muted, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
                // Weight 1f fills the width left over after the 100 dp sidebar.
                Box(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
                    when (state.screen) {
                        Screen.Home -> HomeScreen(state)
                        Screen.Profiles -> ProfilesScreen(state)
                        Screen.Mods -> ModsScreen(state)
                        Screen.Servers -> ServersScreen(state)
                        Screen.Settings -> SettingsScreen(state)
                        Screen.Account -> AccountScreen(state)
                    }
                }
            }
        }
        // Drawn last in the Box, so the toast sits above the background and the page, aligned
        // bottom centre.
        state.toast?.let {
            Box(Modifier.align(Alignment.BottomCenter).padding(24.dp).clip(RoundedCornerShape(12.dp))
                .background(Dnz.surfaceHigh).padding(horizontal = 18.dp, vertical = 12.dp)) {
                Text(it, color = Dnz.text, fontSize = 13.sp)
            }
        }
    }

    // The destructuring takes `component1` as the title and `component2` as the body; both the
    // dismiss action and OK clear the field, which closes the dialog.
    state.dialog?.let { (title, body) ->
        AlertDialog(
            onDismissRequest = { state.dialog = null },
            confirmButton = { DnzButton(state.t("ok"), onClick = { state.dialog = null }) },
            title = { Text(title, color = Dnz.text, fontWeight = FontWeight.Bold) },
            text = { Text(body, color = Dnz.muted) },
            containerColor = Dnz.surfaceHigh,
        )
    }
    // `confirm` is cleared before `onConfirm` runs, so an `onConfirm` that sets a new confirm is
    // not immediately erased.
    state.confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { state.confirm = null },
            confirmButton = { DnzButton(c.button, onClick = { state.confirm = null; c.onConfirm() }) },
            dismissButton = { DnzButton(state.t("cancel"), primary = false, onClick = { state.confirm = null }) },
            title = { Text(c.title, color = Dnz.text, fontWeight = FontWeight.Bold) },
            text = { Text(c.body, color = Dnz.muted) },
            containerColor = Dnz.surfaceHigh,
        )
    }
    ChangelogDialog(state)
}

@Composable
private fun TitleButton(icon: ImageVector, onClick: () -> Unit) {
    // A 32 dp rounded hit area around an 18 dp icon makes the minimize and close buttons easier to
    // click than the icon alone.
    Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).dnzClickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(18.dp), tint = Dnz.muted)
    }
}
