package dnz.launcher

/** Refreshes the account lists. */
internal suspend fun refreshAccounts(state: LauncherState) = state.refreshAccounts()
