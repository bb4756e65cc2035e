/*
 * Ends a Compose disposable effect by detaching the given focus listener from the scope's window,
 * so it stops dismissing on focus loss.
 */
package dnz.launcher

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class TrayMenuWindowDisposable(
    private val scope: FrameWindowScope,
    private val listener: TrayMenuWindowListener
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
    }
}
