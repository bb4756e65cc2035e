package dnz.launcher

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** A profile's installed mods and resource packs. (skeleton: filled by the Mods issue) */
object Library {
    val versionCache: MutableMap<String, Result<Modrinth.Version?>> = ConcurrentHashMap()
    val projectCache: MutableMap<String, Modrinth.ProjectBrief> = ConcurrentHashMap()

    class Source(val projectId: String, val versionId: String?, val title: String, val iconUrl: String?, val number: String?, val sha1: String)

    class InstallResult(val title: String, val deps: List<String>)

    class Installed(
        val file: File, val enabled: Boolean, val sha1: String, val projectId: String?, val versionId: String?,
        val title: String, val iconUrl: String?, val versionNumber: String?, val bundledInZip: Boolean,
        val bundledCurrent: Boolean, val update: Modrinth.Version?, val names: Set<String>,
    )

    fun modsDir(profile: Profile): File = TODO()
    fun packsDir(profile: Profile): File = TODO()
    fun jarFiles(dir: File): List<File> = TODO()
    fun readSources(dir: File): Map<String, Source> = TODO()
    fun writeSource(dir: File, filename: String, source: Source): Unit = TODO()
    fun fabricName(file: File): String? = TODO()
    fun fabricField(file: File, key: String): String? = TODO()
    fun simpleName(s: String): String = TODO()
    suspend fun installNow(profile: Profile, projectId: String, version: Modrinth.Version?, progress: (String) -> Unit): InstallResult = TODO()
}
