package dnz.launcher

/** Automatic settings; the launcher keeps the last result in [LauncherState.autoResult]. */
object AutoTune {
    class Result
}
