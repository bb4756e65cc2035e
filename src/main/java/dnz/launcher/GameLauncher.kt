package dnz.launcher

import java.io.File

/** Installs and starts the game. (skeleton: filled by the Play issue) */
object GameLauncher {
    val root = File(System.getProperty("user.home"), ".dnzlauncher/minecraft")
    val libraries = File(root, "libraries")

    /** The official Minecraft Launcher's folder (its profiles and accounts files). */
    val officialDir: File = when {
        Platform.isWindows -> File(System.getenv("APPDATA") ?: System.getProperty("user.home"), ".minecraft")
        Platform.isMac -> File(System.getProperty("user.home"), "Library/Application Support/minecraft")
        else -> File(System.getProperty("user.home"), ".minecraft")
    }

    fun instanceDir(profile: Profile): File = File(root, "instances/${profile.folder}")
    fun installMods(version: String, modsDir: File, progress: (String, Float) -> Unit): Unit = TODO()
    fun bundledFiles(modsDir: File): Map<String, Boolean> = TODO()
    fun isRunning(profile: Profile): Boolean = false
}
