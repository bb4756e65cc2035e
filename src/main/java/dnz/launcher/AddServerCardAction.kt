/*
 * Saves the server off the main thread; on success it toasts the name, clears the add form and
 * reloads, otherwise it shows a save-failed dialog.
 */
package dnz.launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addServerCardAction(
    state: LauncherState,
    sv: ServersState,
    profile: Profile,
    address: String,
) {
    val ok = withContext(Dispatchers.IO) { addServerOk(profile, sv, address) }
    if (ok) {
        // A blank name shows the address in the toast instead.
        val n = if (sv.newName.isBlank()) address else sv.newName
        state.toast = state.t("servers.added").replace("%s", n)
        sv.newName = ""; sv.newAddress = ""; sv.adding = false
        reload(state)
    } else state.dialog = state.t("servers") to state.t("servers.save_failed")
}
