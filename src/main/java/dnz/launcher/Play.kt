package dnz.launcher

/** Play for the selected profile. (skeleton: filled by the Play issue) */
suspend fun play(state: LauncherState): Unit = TODO()

fun requireSignIn(state: LauncherState, action: () -> Unit): Unit = TODO()

suspend fun launchSignIn(state: LauncherState): Unit = TODO()
