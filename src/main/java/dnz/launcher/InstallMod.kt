/*
 * Installs a mod by passing every argument straight to Library.installNow and returning its
 * result.
 */
package dnz.launcher

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.installMod(profile: Profile, projectId: String, version: Modrinth.Version?, progress: (String) -> Unit): Library.InstallResult {
    return Library.installNow(profile, projectId, version, progress)
}
