/*
 * Delegates straight to reload, adding no steps of its own.
 */
package dnz.launcher

internal suspend fun reloadServersAction(state: LauncherState) {
    reload(state)
}
