package dnz.launcher

/** Reload daftar akun lewat state.refreshAccounts. */
internal suspend fun reloadAccounts(state: LauncherState) = state.refreshAccounts()
