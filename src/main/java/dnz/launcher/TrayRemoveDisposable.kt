/*
 * Ends a Compose disposable effect by taking the given icon off the system tray.
 */
package dnz.launcher

import androidx.compose.runtime.DisposableEffectResult
import java.awt.SystemTray
import java.awt.TrayIcon

class TrayRemoveDisposable(
    private val tray: SystemTray,
    private val icon: TrayIcon
) : DisposableEffectResult {
    override fun dispose() {
        tray.remove(icon)
    }
}
