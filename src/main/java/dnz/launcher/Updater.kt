package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

/**
 * Self-update. The launcher's server answers `{version, url, sha1}`; a newer jar is downloaded to
 * ~/.dnzlauncher/update.jar. [restartNow] starts that jar with `--update-from <old jar> <pid>`:
 * it waits for this process to end, copies itself over the old jar, starts it and exits.
 */
object Updater {
    private const val URL = "https://launcher.example/update.json"
    private val home = File(System.getProperty("user.home"), ".dnzlauncher")
    private val download = File(home, "update.jar")
    val current: String? = Updater::class.java.`package`?.implementationVersion
    /** The version ready to run; set once its jar is downloaded and checked. */
    var ready: String? by mutableStateOf(null)

    /** The running jar; null when started from class folders. */
    internal val jar: File? = runCatching { File(Updater::class.java.protectionDomain.codeSource.location.toURI()) }
        .getOrNull()?.takeIf { it.isFile }

    internal val java = File(System.getProperty("java.home"), if (Platform.isWindows) "bin/javaw" else "bin/java").path

    /** The command that starts [jar] (or these classes) with the same java and the properties that matter. */
    internal fun command(jar: File?, vararg args: String): List<String> =
        listOf(java) +
            System.getProperties().stringPropertyNames().sorted()
                .filter { it in listOf("jdk.net.hosts.file", "user.home", "dnz.dev") || it.startsWith("javax.net.ssl.trustStore") }
                .map { "-D$it=${System.getProperty(it)}" } +
            (if (jar != null) listOf("-jar", jar.path) else listOf("-cp", System.getProperty("java.class.path"), "dnz.launcher.MainKt")) +
            args

    /** Asks the server for the newest version and downloads it when newer; throws when that fails. One at a time (one download file). */
    @Synchronized
    fun check() {
        if (DevBuild.fromSource) return
        val o = Net.json(URL).asJsonObject
        val version = o["version"].asString
        if (!Changelog.newer(version, current ?: "0")) return
        Net.download(o["url"].asString, download, o["sha1"].asString)
        ready = version
    }

    /** Starts the downloaded version, which finishes the update; true when this process should exit. */
    fun restartNow(): Boolean {
        val old = jar ?: return false
        if (ready == null || !download.isFile) return false
        // The new process must not find this one as the running launcher.
        SingleInstance.portFile.delete()
        ProcessBuilder(command(download, "--update-from", old.path, ProcessHandle.current().pid().toString())).inheritIO().start()
        return true
    }

    /** The update step in the downloaded jar: replace the old jar and start it. True when this process should exit. */
    fun updateAtStart(args: Array<String>): Boolean {
        val i = args.indexOf("--update-from")
        val self = jar
        if (i < 0 || self == null) return false
        val old = File(args[i + 1])
        ProcessHandle.of(args[i + 2].toLong()).ifPresent { runCatching { it.onExit().get(30, TimeUnit.SECONDS) } }
        // Without a writable old jar this process runs on as the new version.
        runCatching { Files.copy(self.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING) }.getOrElse { return false }
        SingleInstance.portFile.delete()
        ProcessBuilder(command(old)).inheritIO().start()
        return true
    }
}
