package dnz.launcher

/** Refresh daftar akun. */
internal suspend fun refreshAccounts(state: LauncherState) = state.refreshAccounts()
