package dnz.launcher

/** The Play button in the hero. */
internal suspend fun playHero(state: LauncherState) = play(state)
