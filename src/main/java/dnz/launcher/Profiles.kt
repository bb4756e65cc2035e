package dnz.launcher

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

/** Files of profiles: each profile's instance folder ([GameLauncher.instanceDir]). */
object Profiles {
    /** Moves the profile's folder to the system's trash; false when that fails or there is no trash. */
    fun trashFiles(p: Profile): Boolean {
        val dir = GameLauncher.instanceDir(p)
        if (!dir.exists()) return true
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH))
            return Desktop.getDesktop().moveToTrash(dir)
        return GameLauncher.osName == "linux" && runCatching { freedesktopTrash(dir) }.getOrDefault(false)
    }

    /** Linux: [dir] into the user's freedesktop trash (files/ under a free name, info/<name>.trashinfo), restorable there. */
    private fun freedesktopTrash(dir: File): Boolean {
        val trash = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotEmpty() }?.let { File(it, "Trash") }
            ?: File(System.getProperty("user.home"), ".local/share/Trash")
        val info = File(trash, "info").apply { mkdirs() }
        File(trash, "files").mkdirs()
        var name = dir.name
        var n = 1
        // Creating the info file first claims the name.
        while (File(trash, "files/$name").exists() || !File(info, "$name.trashinfo").createNewFile()) name = "${dir.name}.${++n}"
        val entry = File(info, "$name.trashinfo")
        val path = URLEncoder.encode(dir.absolutePath, Charsets.UTF_8).replace("+", "%20").replace("%2F", "/")
        val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
        entry.writeText("[Trash Info]\nPath=$path\nDeletionDate=$date\n")
        return runCatching { Files.move(dir.toPath(), File(trash, "files/$name").toPath()) }.isSuccess.also { if (!it) entry.delete() }
    }

    /** Copies everything of [p]'s folder into [copy]'s but the worlds (saves/). */
    fun copyFiles(p: Profile, copy: Profile) {
        val to = GameLauncher.instanceDir(copy).apply { mkdirs() }
        GameLauncher.instanceDir(p).listFiles()?.filter { it.name != "saves" }
            ?.forEach { it.copyRecursively(File(to, it.name), overwrite = true) }
    }

    /** Lets the user pick an image and copies it into the instance [folder]; its stored name, null = none picked. */
    fun pickPicture(folder: String): String? {
        val images = setOf("png", "jpg", "jpeg", "gif", "bmp")
        val dialog = FileDialog(null as Frame?, Strings.current("profiles.picture"), FileDialog.LOAD).apply {
            setFilenameFilter { _, n -> n.substringAfterLast('.').lowercase() in images }
            isVisible = true
        }
        val picked = dialog.files.firstOrNull() ?: return null
        ImageIO.read(picked) ?: return null
        val name = "picture-${System.currentTimeMillis()}.${picked.extension.lowercase()}"
        picked.copyTo(File(GameLauncher.instanceDir(Profile(folder, "")), name))
        return name
    }

    /** A folder name for [name]: file-system safe, not in [taken] (any case) and not on disk; " 2", " 3"… added as needed. */
    fun freeFolder(name: String, taken: Collection<String>): String {
        val base = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().trimEnd('.').ifEmpty { "profile" }
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base $it" }.first { f ->
            taken.none { it.equals(f, ignoreCase = true) } && !GameLauncher.instanceDir(Profile(f, "")).exists()
        }
    }
}
