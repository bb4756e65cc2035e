package dnz.launcher

/** Beralih akun lewat state.switchAccount. */
internal suspend fun switchAccount(state: LauncherState, account: McAccount) = state.switchAccount(account)
