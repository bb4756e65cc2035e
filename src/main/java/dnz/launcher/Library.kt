package dnz.launcher

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A profile's installed mods and resource packs. */
object Library {
    private const val SOURCES = ".dnz-sources.json"
    private val gson = Gson()
    val versionCache: MutableMap<String, Result<Modrinth.Version?>> = ConcurrentHashMap()
    val projectCache: MutableMap<String, Modrinth.ProjectBrief> = ConcurrentHashMap()

    /** Where an installed file came from, kept per folder in [SOURCES] by file name. */
    class Source(val projectId: String, val versionId: String?, val title: String, val iconUrl: String?, val number: String?, val sha1: String)

    class InstallResult(val title: String, val deps: List<String>)

    class Installed(
        val file: File, val enabled: Boolean, val sha1: String, val projectId: String?, val versionId: String?,
        val title: String, val iconUrl: String?, val versionNumber: String?, val bundledInZip: Boolean,
        val bundledCurrent: Boolean, val update: Modrinth.Version?, val names: Set<String>,
    )

    fun modsDir(profile: Profile): File = File(GameLauncher.instanceDir(profile), "mods")
    fun packsDir(profile: Profile): File = File(GameLauncher.instanceDir(profile), "resourcepacks")

    /** The mod files of [dir], turned-off ones (".jar.disabled") included, by name. */
    fun jarFiles(dir: File): List<File> =
        dir.listFiles { f -> f.isFile && (f.name.endsWith(".jar") || f.name.endsWith(".jar.disabled")) }.orEmpty()
            .sortedWith(JarFileNameComparator())

    fun readSources(dir: File): Map<String, Source> = runCatching {
        gson.fromJson<Map<String, Source>>(File(dir, SOURCES).readText(), object : TypeToken<Map<String, Source>>() {}.type)
    }.getOrNull().orEmpty()

    /** Records [source] for [filename]; entries of files no longer there (on or off) are dropped. */
    fun writeSource(dir: File, filename: String, source: Source) {
        val all = (readSources(dir) + (filename to source))
            .filterKeys { File(dir, it).isFile || File(dir, "$it.disabled").isFile }
        File(dir, SOURCES).writeText(gson.toJson(all))
    }

    fun fabricName(file: File): String? = fabricField(file, "name")

    /** A text field of the jar's fabric.mod.json; null when the file has none. */
    fun fabricField(file: File, key: String): String? = runCatching {
        ZipFile(file).use { zip ->
            zip.getEntry("fabric.mod.json")?.let { e ->
                zip.getInputStream(e).reader().use { JsonParser.parseReader(it) }.asJsonObject.get(key)?.asString
            }
        }
    }.getOrNull()

    fun simpleName(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

    /** Only a file from a trusted host with a plain file name ending in [ext] is installed. */
    fun checkFile(file: Modrinth.VersionFile, cf: Boolean, title: String, ext: String) {
        check(!cf || file.url.isNotBlank()) { Strings.current("lib.cf_blocked").replace("%s", title) }
        check(if (cf) CurseForge.trusted(file.url) else file.url.startsWith("https://cdn.modrinth.com/")) { Strings.current("lib.untrusted") }
        check(file.filename.isNotBlank() && !file.filename.contains('/') && !file.filename.contains('\\') &&
            !file.filename.startsWith(".") && file.filename.endsWith(ext, true)) { Strings.current("lib.bad_name") }
    }

    /**
     * Installs [version] of the project (null = the newest release for the profile's game version, else
     * the newest of any type) with the required mods it needs that the profile does not have yet.
     * Every file is checked (trusted host, plain .jar name) before anything is downloaded; an older file
     * of the same project is replaced.
     */
    suspend fun installNow(profile: Profile, projectId: String, version: Modrinth.Version?, progress: (String) -> Unit): InstallResult =
        withContext(Dispatchers.IO) {
            val dir = modsDir(profile).apply { mkdirs() }
            fun text(key: String, s: String) = Strings.current(key).replace("%s", s)
            progress(Strings.current("lib.resolving"))
            // The project of each file already there (by its hash on Modrinth or the recorded source).
            val owners = scanInstalled(profile, false).mapNotNull { m -> m.projectId?.let { m.file to it } }.toMap()
            val plan = LinkedHashMap<String, Modrinth.Version>()
            val queue = ArrayDeque(listOf(projectId to version))
            while (queue.isNotEmpty()) {
                val (id, given) = queue.removeFirst()
                if (id in plan || (id != projectId && id in owners.values)) continue
                val v = given ?: (if (CurseForge.isCf(id)) CurseForge.versions(id, profile.version) else Modrinth.versions(id, profile.version))
                    .let { vs -> vs.firstOrNull { it.type == "release" } ?: vs.firstOrNull() }
                    ?: error(text("lib.no_version", profile.version))
                plan[id] = v
                v.dependencies.filter { it.dependencyType == "required" }.mapNotNull { it.projectId }.forEach { queue += it to null }
            }
            val briefs = Modrinth.projects(plan.keys.filterNot(CurseForge::isCf)).associateBy { it.id } +
                plan.keys.filter(CurseForge::isCf).associateWith { CurseForge.brief(it) }
            val files = plan.map { (id, v) ->
                val cf = CurseForge.isCf(id)
                val title = briefs[id]?.title ?: id
                val file = v.primaryFile ?: error(text("lib.no_version", profile.version))
                checkFile(file, cf, title, ".jar")
                Triple(id, v, file)
            }
            for ((id, v, file) in files) {
                val title = briefs[id]?.title ?: id
                progress(text("lib.downloading", title))
                val temp = File(dir, ".${file.filename}.new")
                Net.download(file.url, temp, file.sha1)
                owners.filterValues { it == id }.keys.forEach { it.delete() }
                File(dir, file.filename).delete()
                check(temp.renameTo(File(dir, file.filename))) { Strings.current("lib.bad_name") }
                writeSource(dir, file.filename, Source(id, v.id, title, briefs[id]?.iconUrl, v.number,
                    file.sha1 ?: Net.sha1(File(dir, file.filename))))
            }
            InstallResult(briefs[projectId]?.title ?: projectId, plan.keys.drop(1).map { briefs[it]?.title ?: it })
        }
}
