package dnz.launcher

/** Holder for the import workspace's state; the launcher keeps one in [LauncherState.imports]. */
class ImportState
