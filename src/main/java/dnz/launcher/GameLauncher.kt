package dnz.launcher

import java.io.File

/** Installs and starts the game. (skeleton: filled by the Play issue) */
object GameLauncher {
    val root = File(System.getProperty("user.home"), ".dnzlauncher/minecraft")
    val libraries = File(root, "libraries")

    fun instanceDir(profile: Profile): File = File(root, "instances/${profile.folder}")
    fun installMods(version: String, modsDir: File, progress: (String, Float) -> Unit): Unit = TODO()
    fun bundledFiles(modsDir: File): Map<String, Boolean> = TODO()
    fun isRunning(profile: Profile): Boolean = false
}
