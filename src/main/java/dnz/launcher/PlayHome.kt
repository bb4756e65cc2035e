package dnz.launcher

/** The big Play button on Home. */
internal suspend fun playHome(state: LauncherState) = play(state)
