/*
 * Shows the running version and drives Updater from Settings. A check runs in a coroutine and
 * stores its outcome as a text key in the local result state. Once Updater.ready is set, it
 * replaces the check button with a restart button. result also serves as the busy flag: the key
 * update.checking disables the button and swaps its label.
 */
package dnz.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/** Settings → Updates: the running version, "Check for updates" and, once downloaded, restart into it. */
@Composable
fun UpdatesCard(state: LauncherState) {
    // The text key of the last check's outcome; null before any check.
    var result by remember { mutableStateOf(if (DevBuild.fromSource) "update.dev" else null) }
    SettingsCard(state.t("update.title"), state.t("update.caption")) {
        // Updater.current is null when the jar's manifest has no implementation version, and then
        // "?" is shown.
        Text(state.t("update.version").replace("%s", Updater.current ?: "?"), color = Dnz.text, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val ready = Updater.ready
            if (ready != null) {
                Text(state.t("update.ready").replace("%s", ready), color = Dnz.accent, fontSize = 13.sp)
                // restartNow returns false when there is no running jar or no downloaded file; the
                // process then keeps running and the click has no visible effect.
                DnzButton(state.t("update.now"), onClick = { if (Updater.restartNow()) exitProcess(0) })
            } else {
                DnzButton(
                    state.t(if (result == "update.checking") "update.checking" else "update.check"),
                    enabled = !DevBuild.fromSource && result != "update.checking",
                    onClick = {
                        result = "update.checking"
                        state.scope.launch {
                            // Any exception maps to update.failed and a normal return to
                            // update.latest. If the check also set Updater.ready, the ready branch
                            // is drawn instead of this text.
                            result = runCatching { checkForUpdatesOnIo() }.fold({ "update.latest" }, { "update.failed" })
                        }
                    },
                )
                // The outcome text is hidden while a check runs, so only a finished result or the
                // development-build notice is shown.
                result?.takeIf { it != "update.checking" }?.let { Text(state.t(it), color = Dnz.muted, fontSize = 13.sp) }
            }
        }
    }
}
