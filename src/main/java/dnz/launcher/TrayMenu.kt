/*
 * Puts the launcher's logo in the system tray and, on request, shows a small menu window near the
 * pointer. The logo is decoded once and shared: a Compose bitmap for the menu header and window
 * icon, and a downscaled AWT copy for the tray icon. DnzTray holds one piece of state, the point
 * where the menu should appear. That state is handed to the tray mouse listener; a non-null value
 * composes TrayMenuWindow, and each dismissal sets it back to null, which removes the window. Menu
 * actions read and change the shared LauncherState and call the onOpen and onQuit callbacks.
 */
package dnz.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import java.awt.Image as AwtImage

/**
 * Decoded on first access only; the Compose bitmap below and each tray icon rendering reuse this
 * one image.
 */
private val trayImage: BufferedImage by lazy {
    ImageIO.read(TrayLogo::class.java.getResourceAsStream("/tray.png"))
}

val TrayLogoBitmap: ImageBitmap by lazy { trayImage.toComposeImageBitmap() }

/** A downscaled copy of the logo for the tray icon, produced by stepwise
 *  halving (bilinear) before one final bicubic draw. */
private fun trayIconImage(size: Int): AwtImage {
    // The result is always size×size ARGB, and the bicubic hints apply only to the final draw onto
    // it.
    val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // Halve repeatedly while the next half is still at least the target size,
    // then draw once at the final size.
    var w = trayImage.width
    var src: AwtImage = trayImage
    // Example: a 512-wide logo for size 24 halves 512→256→128→64→32, stops because 16 < 24, then
    // one bicubic draw goes 32→24. If the logo is narrower than size, the loop never runs and the
    // final draw scales up.
    while (w / 2 >= size) {
        w /= 2
        // Each step is a square of side w, drawn bilinearly from the previous step, which then
        // becomes the next source.
        val half = BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB)
        val hg = half.createGraphics()
        hg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        hg.drawImage(src, 0, 0, w, w, null)
        hg.dispose()
        src = half
    }
    g.drawImage(src, 0, 0, size, size, null)
    g.dispose()
    return out
}

/** Tray icon with a rounded menu: an always-on-top, transparent, undecorated
 *  window anchored at the click point. */
@Composable
fun DnzTray(state: LauncherState, onOpen: () -> Unit, onQuit: () -> Unit) {
    // Null means no menu is shown; a non-null point both shows the menu and gives the anchor for
    // placing it.
    val menuAt = remember { mutableStateOf<Point?>(null) }

    // The Unit key makes this run once, when DnzTray enters composition, so only one icon is
    // added. The returned object is what runs when DnzTray leaves.
    DisposableEffect(Unit) {
        // Without tray support nothing is added, so the menu can never be opened.
        if (!SystemTray.isSupported()) return@DisposableEffect TrayNoOpDisposable()
        val sys = SystemTray.getSystemTray()
        val ts = sys.trayIconSize
        // Render at the tray icon's physical (device) pixel size.
        val scale = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
            .defaultConfiguration.defaultTransform.scaleX
        // trayIconSize is in logical units. Example: 16 at a 1.5 scale gives 24 px. toInt
        // truncates, and coerceAtLeast keeps the result at 16 or more.
        val px = (ts.width * scale).toInt().coerceAtLeast(16)
        val trayIcon = TrayIcon(trayIconImage(px), "DNZ Launcher")
        trayIcon.isImageAutoSize = true // fit whatever px we rendered to the tray
        // Right-click opens the menu at the pointer, left-click opens the launcher.
        trayIcon.addMouseListener(TrayMenuMouseAdapter(menuAt, onOpen))
        sys.add(trayIcon)
        TrayRemoveDisposable(sys, trayIcon)
    }

    // Re-composes whenever menuAt changes; the dismiss callback clears it, which disposes the
    // window.
    menuAt.value?.let { at ->
        TrayMenuWindow(state, at, onOpen, onQuit, { menuAt.value = null })
    }
}

/**
 * Used both as the window size and as the offset for placing the window relative to the click.
 */
private val MENU_W = 280.dp
private val MENU_H = 390.dp

@Composable
private fun TrayMenuWindow(
    state: LauncherState,
    at: Point,
    onOpen: () -> Unit,
    onQuit: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null when no profiles exist or the selected index is out of range. The play card is then
    // hidden, and the logs and folder items only dismiss.
    val profile = state.profiles.getOrNull(state.selectedProfile)

    /** Tray menu strings follow the launcher's current UI language. */
    fun t(tr: String, en: String, de: String): String = when (state.language) {
        // The when has no else, so every Lang value needs a branch here.
        Lang.TR -> tr; Lang.DE -> de; Lang.EN -> en
    }

    // Place the window above and left of the click point, clamped to the
    // usable screen area.
    val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // Example: a click at (1900, 1060) with usable bounds 0,0,1920,1040 gives x = 1620, which is
    // within [0, 1640], and y = 670, which is clamped to 650 so the menu's bottom edge stays on
    // screen.
    val x = (at.x - MENU_W.value.toInt()).coerceIn(bounds.x, bounds.x + bounds.width - MENU_W.value.toInt())
    val y = (at.y - MENU_H.value.toInt()).coerceIn(bounds.y, bounds.y + bounds.height - MENU_H.value.toInt())

    Window(
        onCloseRequest = onDismiss,
        state = rememberWindowState(position = WindowPosition(x.dp, y.dp), size = DpSize(MENU_W, MENU_H)),
        undecorated = true,
        transparent = true,
        resizable = false,
        title = "DNZ",
        icon = BitmapPainter(TrayLogoBitmap),
        alwaysOnTop = true,
    ) {
        // Close the menu when it loses focus.
        DisposableEffect(window) {
            val listener = TrayMenuWindowListener(onDismiss)
            window.addWindowFocusListener(listener)
            // Bringing the window forward and requesting focus gives it focus from the start; a
            // focus-loss dismissal can only follow focus that was gained.
            window.toFront()
            window.requestFocus()
            TrayMenuWindowDisposable(this@Window, listener)
        }

        // The outer 6dp padding leaves room inside the transparent window for the shadow. Clipping
        // before background and border keeps the fill inside the rounded corners.
        Column(
            Modifier
                .fillMaxSize()
                .padding(6.dp)
                .shadow(16.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(Dnz.surfaceHigh)
                .border(1.dp, Dnz.border, RoundedCornerShape(16.dp))
                .padding(8.dp),
        ) {
            // Header — logo, name, status pill
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(TrayLogoBitmap, null, Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("DNZ Launcher", color = Dnz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // Read from the packaged manifest. When no version is set it is null and is
                    // left out of the label.
                    val version = TrayLogo::class.java.`package`?.implementationVersion
                    // Joins whichever of the version and the account name exist. If both are
                    // missing, the label is empty.
                    val accountLabel = listOfNotNull(
                        version?.let { "v$it" },
                        state.currentAccount?.name,
                    ).joinToString(" · ")
                    Text(accountLabel, color = Dnz.muted, fontSize = 12.sp)
                }
                // The pill is green while the game runs, otherwise muted. Its background is the
                // same colour at 16% alpha.
                val playing = state.gameRunning
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .background((if (playing) Color(0xFF3DDC84) else Dnz.muted).copy(alpha = 0.16f))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        if (playing) t("Oyunda", "Playing", "Im Spiel") else t("Hazır", "Ready", "Bereit"),
                        color = if (playing) Color(0xFF3DDC84) else Dnz.muted,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Divider()

            // Play card for the selected profile.
            if (profile != null) {
                // Busy without a running game still shows "Play", but disabled. The running text
                // only appears when gameRunning is true.
                val canPlay = !state.busy && !state.gameRunning
                // Dismisses and opens the launcher before the sign-in step runs. The launch uses
                // state.scope, because the menu's own composition scope is cancelled once the
                // window leaves composition. The trailing Unit fixes the lambda type as () -> Unit
                // for the click handler.
                val go = {
                    onDismiss()
                    onOpen()
                    requireSignIn(state) { state.scope.launch { launchSignIn(state) } }
                    Unit
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (canPlay) Dnz.accent else Dnz.surface)
                        .dnzClickable(enabled = canPlay, onClick = go)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.PlayArrow, null, Modifier.size(22.dp),
                        tint = if (canPlay) Dnz.onAccent else Dnz.muted,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            if (state.gameRunning) t("Oyun açık", "Game is running", "Spiel läuft")
                            else t("Oyna", "Play", "Spielen"),
                            color = if (canPlay) Dnz.onAccent else Dnz.text,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "${profile.name} · ${profile.version}",
                            color = (if (canPlay) Dnz.onAccent else Dnz.muted).copy(alpha = 0.8f),
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            Item(Icons.Outlined.Home, t("Launcher'ı aç", "Open launcher", "Launcher öffnen"), onClick = { onDismiss(); onOpen() })
            Item(Icons.Outlined.Info, t("Logları aç", "Open logs", "Logs öffnen")) {
                // Only records the profile in state.logsProfile; the launcher window is not opened
                // by this item.
                onDismiss(); if (profile != null) state.logsProfile = profile
            }
            Item(Icons.Outlined.List, t("Oyun klasörü", "Game folder", "Spielordner")) {
                onDismiss()
                // The folder is created first, because Desktop.open rejects a file that does not
                // exist. runCatching swallows any failure, for example when Desktop is
                // unsupported.
                if (profile != null) runCatching {
                    Desktop.getDesktop().open(GameLauncher.instanceDir(profile).also { it.mkdirs() })
                }
            }
            Item(Icons.Outlined.Settings, t("Ayarlar", "Settings", "Einstellungen")) {
                // The screen is set before onOpen, so the launcher shows Settings when it appears.
                onDismiss(); state.screen = Screen.Settings; onOpen()
            }

            // Takes the leftover height of the fixed-height column, which pins Quit to the bottom.
            Spacer(Modifier.weight(1f))
            Divider()
            Item(Icons.Outlined.ExitToApp, t("Çıkış", "Quit", "Beenden"), danger = true) {
                onDismiss(); onQuit()
            }
        }
    }
}

@Composable
private fun Divider() {
    // A 1dp line with 4dp above and below, so each divider takes 9dp of height.
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Dnz.border))
}

@Composable
private fun Item(icon: ImageVector, text: String, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .dnzClickable(onClick = { onClick() })
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Danger items tint both icon and text red. Other items use a muted icon and normal text.
        val tint = if (danger) Color(0xFFFF6B6B) else Dnz.text
        val iconTint = if (danger) tint else Dnz.muted
        Icon(icon, null, Modifier.size(18.dp), tint = iconTint)
        Spacer(Modifier.width(12.dp))
        Text(text, color = tint, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
