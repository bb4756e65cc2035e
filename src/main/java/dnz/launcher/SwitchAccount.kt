package dnz.launcher

/** Switches the account through state.switchAccount. */
internal suspend fun switchAccount(state: LauncherState, account: McAccount) = state.switchAccount(account)
