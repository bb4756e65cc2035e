package dnz.launcher

import androidx.compose.runtime.DisposableEffectResult

// A DisposableEffectResult with nothing to clean up.
class TrayNoOpDisposable : DisposableEffectResult {
    /**
     * Left empty because there is nothing to undo.
     */
    override fun dispose() {}
}
