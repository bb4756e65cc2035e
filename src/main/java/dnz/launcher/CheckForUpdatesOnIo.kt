package dnz.launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks for updates on the IO dispatcher. */
internal suspend fun checkForUpdatesOnIo() {
    // Runs Updater.check on the IO pool; the caller suspends until it returns.
    withContext(Dispatchers.IO) { Updater.check() }
}
