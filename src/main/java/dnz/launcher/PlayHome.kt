package dnz.launcher

/** Tombol Play besar di home. */
internal suspend fun playHome(state: LauncherState) = play(state)
