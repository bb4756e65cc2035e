package dnz.launcher

// Launch action run from the tray menu.
suspend fun playFromTray(state: LauncherState) {
    // Runs in the caller's coroutine and finishes when play finishes.
    play(state)
}
