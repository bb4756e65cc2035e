package dnz.launcher

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLEncoder

/** Modrinth API v2 client: Fabric mods, resource packs (no loader filter) and version files by sha1. */
object Modrinth {
    private const val API = "https://api.modrinth.com/v2"
    enum class Sort(val index: String) {
        Relevance("relevance"), Downloads("downloads"), Follows("follows"), Newest("newest"), Updated("updated"),
    }

    class SearchPage(val hits: List<Hit>, val total: Int)

    data class Hit(
        val id: String,
        val slug: String,
        val title: String,
        val author: String,
        val description: String,
        val downloads: Long,
        val follows: Long,
        val icon: String?,
        val categories: List<String>,
        val pack: Boolean = false,
        val modpack: Boolean = false,
    )

    data class Project(
        val id: String, val slug: String, val title: String, val description: String, val body: String,
        val icon: String?, val downloads: Long, val follows: Long, val updated: List<String>,
        val repo: String?, val source: String?, val issues: String?, val wiki: String?, val discord: String?,
        val gallery: List<GalleryImage>, val page: String, val author: String?, val modpack: Boolean,
    )

    data class ProjectBrief(val id: String, val slug: String, val title: String, val iconUrl: String?)

    data class GalleryImage(val url: String, val title: String?, val featured: Boolean)

    data class VersionFile(val url: String, val filename: String, val sha1: String?, val size: Long, val release: Boolean)

    data class Dependency(val projectId: String?, val versionId: String?, val dependencyType: String)

    data class Version(
        val id: String, val projectId: String, val name: String, val number: String, val type: String,
        val date: String, val downloads: Long, val files: List<VersionFile>, val dependencies: List<Dependency>,
    ) {
        val primaryFile: VersionFile? get() = files.firstOrNull { it.release } ?: files.firstOrNull()
    }

    fun search(query: String, mc: String, sort: Sort, category: String?, offset: Int, limit: Int, packs: Boolean = false): SearchPage {
        // Facets: the inner lists are OR, the outer list AND.
        val facets = listOfNotNull(
            "project_type:" + if (packs) "resourcepack" else "mod", "categories:fabric".takeIf { !packs },
            "versions:$mc", category?.let { "categories:$it" },
        ).let { f -> arr(f.map { arr(listOf(it)) }) }
        val root = Net.json("$API/search?query=${enc(query)}&facets=${enc(facets.toString())}" +
            "&index=${sort.index}&offset=$offset&limit=$limit").asJsonObject
        val hits = root.getAsJsonArray("hits").map { it.asJsonObject }.map { o ->
            Hit(
                o.str("project_id")!!, o.str("slug").orEmpty(), o.str("title").orEmpty(), o.str("author").orEmpty(),
                o.str("description").orEmpty(), o.num("downloads"), o.num("follows"), o.str("icon_url"),
                o.list("display_categories").ifEmpty { o.list("categories") },
                o.str("project_type") == "resourcepack", o.str("project_type") == "modpack",
            )
        }
        return SearchPage(hits, root.get("total_hits")?.asInt ?: hits.size)
    }

    fun project(id: String): Project {
        val o = Net.json("$API/project/${enc(id)}").asJsonObject
        val slug = o.str("slug").orEmpty()
        return Project(
            o.str("id")!!, slug, o.str("title").orEmpty(), o.str("description").orEmpty(), o.str("body").orEmpty(),
            o.str("icon_url"), o.num("downloads"), o.num("followers"), emptyList(),
            null, o.str("source_url"), o.str("issues_url"), o.str("wiki_url"), o.str("discord_url"),
            (o.get("gallery") as? JsonArray).orEmpty().map { it.asJsonObject }
                .map { GalleryImage(it.str("url")!!, it.str("title"), it.get("featured")?.asBoolean == true) },
            "https://modrinth.com/${o.str("project_type") ?: "mod"}/$slug", null, o.str("project_type") == "modpack",
        )
    }

    fun versions(projectId: String, mc: String, packs: Boolean = false): List<Version> =
        Net.json("$API/project/${enc(projectId)}/version?game_versions=${enc(arr(listOf(mc)).toString())}" +
            (if (packs) "" else "&loaders=${enc("[\"fabric\"]")}")).asJsonArray.map { version(it.asJsonObject) }

    fun projects(ids: Collection<String>): List<ProjectBrief> = if (ids.isEmpty()) emptyList() else
        Net.json("$API/projects?ids=${enc(arr(ids).toString())}").asJsonArray.map { it.asJsonObject }
            .map { ProjectBrief(it.str("id")!!, it.str("slug").orEmpty(), it.str("title").orEmpty(), it.str("icon_url")) }

    fun versionsByHash(hashes: Collection<String>): Map<String, Version> = byHash("version_files", hashes) {}

    /** The newest Fabric version for [mc] of each file's project, by the file's sha1. */
    fun latestByHash(hashes: Collection<String>, mc: String): Map<String, Version> = byHash("version_files/update", hashes) {
        add("loaders", arr(listOf("fabric")))
        add("game_versions", arr(listOf(mc)))
    }

    private fun byHash(path: String, hashes: Collection<String>, more: JsonObject.() -> Unit): Map<String, Version> {
        if (hashes.isEmpty()) return emptyMap()
        val body = JsonObject().apply { add("hashes", arr(hashes)); addProperty("algorithm", "sha1"); more() }
        return Net.postJson("$API/$path", body.toString()).asJsonObject.entrySet()
            .filter { it.value.isJsonObject }.associate { it.key to version(it.value.asJsonObject) }
    }

    private fun version(o: JsonObject) = Version(
        o.str("id")!!, o.str("project_id")!!, o.str("name").orEmpty(), o.str("version_number").orEmpty(),
        o.str("version_type") ?: "release", o.str("date_published").orEmpty(), o.num("downloads"),
        (o.get("files") as? JsonArray).orEmpty().map { it.asJsonObject }.map { f ->
            VersionFile(f.str("url").orEmpty(), f.str("filename").orEmpty(), f.getAsJsonObject("hashes")?.str("sha1"),
                f.num("size"), f.get("primary")?.asBoolean == true)
        },
        (o.get("dependencies") as? JsonArray).orEmpty().map { it.asJsonObject }
            .map { Dependency(it.str("project_id"), it.str("version_id"), it.str("dependency_type") ?: "optional") },
    )

    private fun arr(items: Collection<Any>) = JsonArray().apply {
        items.forEach { if (it is JsonArray) add(it) else add(it.toString()) }
    }
    private fun JsonArray?.orEmpty() = this ?: JsonArray()
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
    private fun JsonObject.num(k: String): Long = get(k)?.takeIf { !it.isJsonNull }?.asLong ?: 0L
    private fun JsonObject.list(k: String) = (get(k) as? JsonArray).orEmpty().map { it.asString }
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
}
