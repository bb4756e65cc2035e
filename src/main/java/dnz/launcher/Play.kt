package dnz.launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Play for the selected profile: Official prepares it and opens the official launcher; Direct
 * (with an account) installs what is missing and starts the game.
 */
suspend fun play(state: LauncherState) {
    val profile = state.profiles.getOrNull(state.selectedProfile) ?: return
    if (GameLauncher.isRunning(profile)) { state.toast = state.t("already_running"); return }
    if (state.busy) return
    val direct = state.launchMode == LaunchMode.Direct
    val account = state.account
    if (direct && (account == null || !account.offline && account.accessToken.isEmpty())) {
        requireSignIn(state) { state.scope.launch { launchSignIn(state) } }
        return
    }
    state.busy = true
    state.progress = 0f
    val progress = { s: String, f: Float -> if (s.isNotEmpty()) state.status = s; state.progress = f }
    runCatching {
        withContext(Dispatchers.IO) {
            // Official leaves a requested join in the instance folder for the game.
            if (direct) GameLauncher.launch(profile, account!!, state.ramFor(profile), Servers.takeJoin(profile), progress) { code, ms ->
                state.gameRunning = state.profiles.any { GameLauncher.isRunning(it) }
                // A game that ends with an error within its first half minute did not start.
                if (code != 0 && ms < 30_000) state.dialog = state.t("launch_error") to "Exit code $code"
            } else GameLauncher.official(profile, state.ramFor(profile), progress)
        }
    }.onSuccess {
        if (direct) state.gameRunning = state.profiles.any { GameLauncher.isRunning(it) }
        else state.toast = state.t("official.done").replace("%s", profile.name)
    }.onFailure {
        state.dialog = state.t("launch_error") to (it.message ?: it.toString())
    }
    state.busy = false
    state.status = null
}

/** Runs [action] when playing needs no sign-in or one is at hand; otherwise opens the Account screen and keeps it for after the sign-in. */
fun requireSignIn(state: LauncherState, action: () -> Unit) {
    val account = state.account
    if (state.launchMode == LaunchMode.Official || MicrosoftAuth.hasSaved ||
        account != null && (account.offline || account.accessToken.isNotEmpty())) return action()
    state.dialog = state.t("need_account.title") to state.t("need_account.body")
    state.screen = Screen.Account
    state.afterSignIn = action
}

/** Renews the saved sign-in (not for the test account), then plays. */
suspend fun launchSignIn(state: LauncherState) {
    if (state.launchMode == LaunchMode.Direct && state.account?.offline != true) {
        val account = withContext(Dispatchers.IO) { restoreAccount() }
        if (account == null) { state.dialog = state.t("launch_error") to state.t("signin.no_internet"); return }
        state.account = account
    }
    state.screen = Screen.Home
    playFromTray(state)
}
