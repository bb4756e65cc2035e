/*
 * Searches the Modrinth catalog for Fabric modpacks and installs one as a new profile. search
 * builds a facet filter and maps each hit into Modrinth's shared hit type. install asks for the
 * project's Fabric versions and picks the first requested game version that a pack version lists.
 * It downloads that .mrpack to a temp file, reads its index, fetches each client file the index
 * lists, then copies the override entries on top. Every path taken from the pack goes through
 * inside before anything is written, and the temp pack is deleted even when a step throws.
 */
package dnz.launcher

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.net.URI
import java.net.URLEncoder
import java.util.zip.ZipFile

/**
 * Installs a Modrinth modpack (.mrpack) as a profile.
 *
 * An mrpack is a zip with a modrinth.index.json on the documented format:
 * the files listed there are fetched from allowed hosts, the overrides/ folder lays
 * the rest (configs, pinned mods) on top. Files marked as unsupported on the
 * client are skipped with a count.
 */
object Modpacks {
    private const val API = "https://api.modrinth.com/v2"
    private val HOSTS = setOf("cdn.modrinth.com", "github.com", "raw.githubusercontent.com", "gitlab.com")

    /**
     * files counts downloaded index entries and skipped counts entries marked unsupported on the
     * client; override files are counted in neither.
     */
    class Result(val profile: Profile, val files: Int, val skipped: Int)

    /** Same catalog shape as mods — reuse Modrinth's hit type and sort. */
    fun search(query: String, versions: List<String>, sort: Modrinth.Sort, offset: Int, limit: Int = 20): Modrinth.SearchPage {
        // Search facets are ANDed across groups and ORed within a group, so versions
        // ["1.20.1","1.20.4"] means a Fabric modpack for either of the two versions.
        val facets = "[[\"project_type:modpack\"],[\"categories:fabric\"]," +
                "[" + versions.joinToString(",") { "\"versions:$it\"" } + "]]"
        val url = "$API/search?limit=$limit&offset=$offset&index=${sort.index}" +
                "&query=${enc(query)}&facets=${enc(facets)}"
        val root = Net.json(url).asJsonObject
        val hits = root.getAsJsonArray("hits").map {
            val o = it.asJsonObject
            Modrinth.Hit(
                id = o["project_id"].asString,
                slug = o.str("slug") ?: "",
                title = o.str("title") ?: "",
                author = o.str("author") ?: "",
                description = o.str("description") ?: "",
                downloads = o["downloads"]?.asLong ?: 0,
                follows = o["follows"]?.asLong ?: 0,
                icon = o.str("icon_url")?.takeIf { u -> u.isNotBlank() },
                emptyList(),
                false,
                true,
            )
        }
        // When total_hits is missing, the size of this page is used as the total.
        return Modrinth.SearchPage(hits, root["total_hits"]?.asInt ?: hits.size)
    }

    /** Installs a Fabric version of the modpack for the first entry of [versions] that has one. */
    fun install(
        projectId: String,
        title: String,
        versions: List<String>,
        taken: Collection<String>,
        progress: (String) -> Unit,
    ): Result {
        progress("…")
        val versionList = Net.json(
            "$API/project/${enc(projectId)}/version" +
                    "?loaders=${enc("""["fabric"]""")}" +
                    "&game_versions=${enc(versions.joinToString(",", "[", "]") { "\"$it\"" })}"
        ).asJsonArray.map { it.asJsonObject }
        // The order of versions sets priority: for ["1.21","1.20.1"], a pack version listing 1.21
        // wins even if one for 1.20.1 comes earlier in versionList, and mc is the requested
        // version that matched.
        val (version, mc) = versions.firstNotNullOfOrNull { v ->
            versionList.firstOrNull { ver ->
                ver.getAsJsonArray("game_versions").any { it.asString == v }
            }?.let { it to v }
        } ?: error("No version of this modpack for Minecraft ${versions.joinToString(" / ")}")
        // The file flagged primary is preferred, otherwise the first one listed.
        val file = version.getAsJsonArray("files").map { it.asJsonObject }
            .let { fs -> fs.firstOrNull { it["primary"]?.asBoolean == true } ?: fs.first() }

        val pack = java.io.File.createTempFile("dnz-modpack-", ".mrpack")
        try {
            Net.download(file["url"].asString, pack, file.getAsJsonObject("hashes")?.str("sha1"))
            ZipFile(pack).use { zip ->
                val indexEntry = zip.getEntry("modrinth.index.json")
                    ?: error("Not a Modrinth modpack")
                val index = JsonParser.parseString(
                    InputStreamReader(zip.getInputStream(indexEntry), Charsets.UTF_8).readText(),
                ).asJsonObject
                val deps = index.getAsJsonObject("dependencies")
                if (deps?.has("fabric-loader") != true) error("This modpack is not made for Fabric")

                // The profile name is capped at 32 characters, and the folder comes from
                // Profiles.freeFolder given that name and the taken folders.
                val name = title.take(32)
                val profile = Profile(
                    name = name,
                    version = mc,
                    note = "Modpack · $title",
                    folder = Profiles.freeFolder(name, taken),
                )
                // Canonical form is needed because inside compares canonical target paths against
                // this path.
                val dir = GameLauncher.instanceDir(profile).canonicalFile
                dir.mkdirs()
                var files = 0
                var skipped = 0
                val manifest = index.getAsJsonArray("files").map { it.asJsonObject }
                for (file in manifest) {
                    // Only an explicit "unsupported" client value is skipped; entries with no env,
                    // or with "optional", are downloaded.
                    if (file.getAsJsonObject("env")?.str("client") == "unsupported") {
                        skipped++
                        continue
                    }
                    // The path is resolved before the download, so an escaping path aborts before
                    // any fetch.
                    val target = inside(dir, file["path"].asString)
                    // Only through the chain of trust: the checksum is compared,
                    // and the source only from allowed hosts.
                    val url = file.getAsJsonArray("downloads").map { it.asString }.firstOrNull { u ->
                        runCatching { URI(u).host in HOSTS && u.startsWith("https://") }.getOrDefault(false)
                    } ?: error("A file of this modpack comes from a site that is not allowed: ${file["path"].asString}")
                    // manifest.size includes skipped entries, so with 10 entries and 2 skipped the
                    // last message shows "8 / 10".
                    progress("${files + 1} / ${manifest.size}")
                    Net.download(url, target, file.getAsJsonObject("hashes")?.str("sha1")
                        ?: error("A file has no checksum: ${file["path"].asString}"))
                    files++
                }
                // The override folders sit on top — configs, defaults from the
                // modpack author.
                for (prefix in listOf("overrides/", "client-overrides/")) {
                    for (entry in zip.entries()) {
                        if (entry.isDirectory || !entry.name.startsWith(prefix)) continue
                        val target = inside(dir, entry.name.removePrefix(prefix))
                        target.parentFile.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            target.outputStream().use { input.copyTo(it) }
                        }
                    }
                }
                // Returning from inside use closes the zip, and the finally block then deletes the
                // temp pack.
                return Result(profile, files, skipped)
            }
        } finally {
            pack.delete()
        }
    }

    /** The path comes from the modpack file — must not escape the instance folder. */
    private fun inside(dir: java.io.File, path: String): java.io.File {
        // Backslashes are turned into slashes so Windows-style separators pass the same checks.
        val clean = path.replace('\\', '/')
        // Rejects absolute paths, drive or scheme colons, and any ".." segment, so "mods/../../x"
        // throws.
        if (clean.isBlank() || clean.startsWith("/") || clean.contains(':') ||
            clean.split('/').any { it == ".." }
        ) throw IllegalArgumentException("Unsafe path in modpack: $path")
        val target = java.io.File(dir, clean).canonicalFile
        // The separator is appended so that a dir of /a/b cannot match a sibling such as /a/bc/x;
        // the target must lie strictly below dir.
        if (!target.path.startsWith(dir.path + java.io.File.separator))
            throw IllegalArgumentException("Unsafe path in modpack: $path")
        return target
    }

    /**
     * A JSON null is returned as null rather than calling asString on it.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.takeIf { !it.isJsonNull }?.asString

    /**
     * Form encoding is used, so spaces in the query become "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
}
