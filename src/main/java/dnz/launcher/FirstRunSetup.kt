/*
 * Installs mods for the chosen version into the profile's instance mods folder, reporting progress
 * through shared state, and fetches the 40 most-downloaded Modrinth results for a version.
 */
package dnz.launcher

import androidx.compose.runtime.MutableState
import java.io.File

internal fun installPageStep(choice: ProfileChoice, profile: Profile, total: Int, step: MutableState<String>, value: MutableState<Float>) {
    val version = choice.version
    val modsDir = File(GameLauncher.instanceDir(profile), "mods")
    // Each callback publishes its step label and divides done by total for the progress value.
    GameLauncher.installMods(version, modsDir) { s, done ->
        step.value = s; value.value = done / total
    }
}

internal fun profileSearch(version: MutableState<String>): Modrinth.SearchPage =
    Modrinth.search("", version.value, Modrinth.Sort.Downloads, null, 0, 40)
