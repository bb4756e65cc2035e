package dnz.launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeServerAction(state: LauncherState, profile: Profile, server: SavedServer) {
    // The outcome of the removal is ignored; the list is reloaded either way.
    withContext(Dispatchers.IO) {
        removeServerWorker(profile = profile, server = server)
    }
    // Reload waits for the removal to finish before reading the list.
    reload(state)
}
