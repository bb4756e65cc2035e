/*
 * Starts the launcher process: it stops early if another instance holds the claim or a start-time
 * update takes over, runs an update check on a daemon thread, then builds a Compose application
 * around one visibility flag. The close action, the tray, the single-instance show hook and the
 * macOS reopen event all flip that flag, and becoming visible can restart into a ready update.
 */
package dnz.launcher

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Returning here ends main before any UI exists.
    if (!SingleInstance.claim()) return
    if (Updater.updateAtStart(args)) exitProcess(0)
    // As a daemon thread the check never keeps the JVM from exiting, and runCatching keeps its
    // failures from affecting startup.
    Thread { runCatching { Updater.check() } }.apply { isDaemon = true }.start()
    // With --background the flag starts false, so only the tray appears at first.
    val background = "--background" in args

    application {
        val windowState  = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            width = 1200.dp,
            height = 740.dp
        )
        val state = remember { LauncherState() }
        val visible      = remember { mutableStateOf(!background) }

        // Showing also clears minimization, since a minimized window would stay out of sight even
        // when visible.
        SingleInstance.onShow = {
            visible.value = true
            windowState.isMinimized = false
        }

        // On macOS, clicking the dock icon re-shows the main window.
        if (Platform.isMac) {
            LaunchedEffect(Unit) {
                runCatching {
                    Desktop.getDesktop().addAppEventListener(AppReopenedListener {
                        // invokeLater posts the show hook onto the Swing event thread.
                        SwingUtilities.invokeLater { SingleInstance.onShow() }
                    })
                }
            }
        }

        // With startWithWindows set, closing only hides the window and the process keeps running;
        // otherwise the whole application exits.
        val close: () -> Unit = {
            if (state.startWithWindows) {
                visible.value = false
            } else {
                exitApplication()
            }
        }

        // The tray is shown whenever the window is hidden, so a hidden window always has a way
        // back.
        if (state.startWithWindows || !visible.value) {
            DnzTray(
                state      = state,
                onOpen     = {
                    visible.value = true
                    windowState.isMinimized = false
                },
                onQuit     = ::exitApplication
            )
        }

        // The logs window exists only while logsProfile is non-null, and closing it clears that
        // field.
        state.logsProfile?.let { profile ->
            LogsWindow(
                state   = state,
                profile = profile,
                onClose = { state.logsProfile = null }
            )
        }

        // Runs whenever visibility changes (out here, as a hidden window's content does not recompose).
        LaunchedEffect(visible.value) {
            // When shown, restart into a ready update unless a game is running.
            if (visible.value && Updater.ready != null && state.profiles.none { GameLauncher.isRunning(it) }) {
                // The launcher stays open if restartNow returns false.
                if (Updater.restartNow()) exitProcess(0)
            }
        }

        Window(
            onCloseRequest      = close,
            state               = windowState,
            visible             = visible.value,
            title               = "DNZ Launcher",
            icon                = BitmapPainter(appIcon),
            undecorated         = true
        ) {
            LaunchedEffect(visible.value) {
                if (visible.value) window.toFront()
            }

            // The window is undecorated, so dragging comes from WindowDraggableArea and the close
            // button shares the close handler.
            LauncherApp(
                state       = state,
                titleBar    = { content -> WindowDraggableArea { content() } },
                onMinimize  = { windowState.isMinimized = true },
                onClose     = close
            )
        }
    }
}
