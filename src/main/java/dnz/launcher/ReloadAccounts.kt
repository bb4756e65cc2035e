package dnz.launcher

/** Reloads the account lists through state.refreshAccounts. */
internal suspend fun reloadAccounts(state: LauncherState) = state.refreshAccounts()
