package dnz.launcher

/** Tombol Play di hero. */
internal suspend fun playHero(state: LauncherState) = play(state)
