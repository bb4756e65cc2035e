/*
 * Fetches mod and modpack data from a CurseForge-style API and turns each JSON reply into the
 * Modrinth model types, so callers can handle both sources alike. Project ids are the numeric API
 * id behind the cf: prefix, and num strips it again before a request, so ids returned by search,
 * project, brief and versions can be passed straight back in. search tries the API search endpoint
 * first and, once a 403 arrives, switches for good to lists, which filters the featured endpoint
 * locally. check only sets the observable ready flag by probing one fixed mod.
 */
package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.net.URLEncoder

/**
 * CurseForge provider.
 *
 * Every request goes through a proxy that serves the CurseForge API paths and JSON.
 * Results are mapped onto the Modrinth model types.
 */
object CurseForge {

    /**
     * Base of every request; each path below starts with a slash and is appended to it.
     */
    private const val API = "https://cf-proxy.example/cf/v1"
    /**
     * Numeric values sent as gameId, classId and modLoaderType and compared with the classId and
     * modLoader fields of replies; MODPACKS only sets the modpack flag on results.
     */
    private const val MINECRAFT = 432
    private const val MODS = 6
    private const val FABRIC = 4
    private const val PACKS = 12
    private const val MODPACKS = 4471
    const val PREFIX = "cf:"

    /**
     * Compose state, so the UI recomposes when check changes it; it stays false until a probe
     * succeeds.
     */
    var ready by mutableStateOf(false)
        private set

    private val headers = mapOf("Accept" to "application/json")

    /**
     * Cleared once /mods/search answers with HTTP 403; later searches then go straight
     * to the featured lists.
     */
    @Volatile var searchAllowed = true
        private set

    fun check() {
        // Any failure, whether network, parsing or a reply without data, leaves ready false
        // instead of throwing.
        ready = runCatching { get("/mods/238222").has("data") }.getOrDefault(false)
    }

    /**
     * Null ids and ids without the prefix give false.
     */
    fun isCf(id: String?) = id?.startsWith(PREFIX) == true
    /**
     * An id without the prefix passes through unchanged.
     */
    private fun num(id: String) = id.removePrefix(PREFIX)

    private fun get(path: String): JsonObject = Net.json("$API$path", headers).asJsonObject
    /**
     * Values are form-encoded in UTF-8, so a space becomes a plus sign.
     */
    private fun urlEncode(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    /** Modrinth sorts map onto CurseForge's numeric sortField. */
    private fun sortField(sort: Modrinth.Sort): Int = when (sort) {
        Modrinth.Sort.Relevance -> 2
        Modrinth.Sort.Downloads -> 6
        Modrinth.Sort.Follows -> 12
        Modrinth.Sort.Newest -> 11
        Modrinth.Sort.Updated -> 3
    }

    // ---------- search ----------

    fun search(
        query: String, mc: String, sort: Modrinth.Sort, offset: Int, limit: Int = 20, packs: Boolean = false,
    ): Modrinth.SearchPage {
        // Real search first; the featured lists are only a fallback.
        if (searchAllowed) {
            // Pack searches filter by class only; mod searches also require the FABRIC loader
            // value and the given game version.
            val scope = if (packs) "classId=$PACKS" else "classId=$MODS&modLoaderType=$FABRIC&gameVersion=${urlEncode(mc)}"
            val url = "/mods/search?gameId=$MINECRAFT&$scope" +
                "&searchFilter=${urlEncode(query)}&sortField=${sortField(sort)}&sortOrder=desc" +
                "&index=$offset&pageSize=$limit"
            // A 403 disables search for all later calls and falls through to lists; any other
            // failure is rethrown to the caller.
            val root = runCatching { get(url) }.getOrElse { t ->
                if (t.message?.startsWith("HTTP 403") == true) {
                    searchAllowed = false
                    null
                } else throw t
            }
            if (root != null) {
                val hits = root.getAsJsonArray("data").map { hit(it.asJsonObject) }
                // Without pagination.totalCount the total is this page's hit count; with limit 20,
                // a total of 50,000 is reported as 9,980.
                val total = root.getAsJsonObject("pagination")?.get("totalCount")?.asInt ?: hits.size
                // The reported total is capped so paging never asks past 10,000 results.
                return Modrinth.SearchPage(hits, minOf(total, 10_000 - limit))
            }
        }
        // Also reached by the very call that received the 403.
        return lists(query, mc, sort, packs)
    }

    /**
     * Fallback for when /mods/search is unavailable: the popular, recently updated and
     * featured lists of the featured endpoint, filtered and sorted locally.
     */
    private fun lists(query: String, mc: String, sort: Modrinth.Sort, packs: Boolean): Modrinth.SearchPage {
        val q = query.trim()

        // A numeric query is looked up directly as a mod id.
        q.toLongOrNull()?.let { id ->
            val data = runCatching { get("/mods/$id").getAsJsonObject("data") }.getOrNull()
            // A failed or empty id lookup gives an empty page with total 0 instead of an error.
            val hits = listOfNotNull(data?.let { hit(it) })
            return Modrinth.SearchPage(hits, if (data == null) 0 else 1)
        }

        // Unlike the search call, a failure here is not caught and reaches the caller.
        val root = Net.postJson("$API/mods/featured", """{"gameId":$MINECRAFT,"excludedModIds":[]}""", headers)
            .asJsonObject.getAsJsonObject("data")
        // A missing or non-array section gives an empty list, so one absent section does not break
        // the merge.
        fun part(key: String) = root.get(key)?.takeIf { it is JsonArray }?.asJsonArray
            ?.map { it.asJsonObject } ?: emptyList()

        // The key order sets the result order and which duplicate distinctBy keeps. For example, a
        // mod in both popular and featured keeps its popular position. Mods also need a matching
        // Fabric file for mc; packs are not checked against a version.
        val mods = listOf("popular", "recentlyUpdated", "featured")
            .flatMap { part(it) }
            .filter { if (packs) it.readLong("classId") == PACKS.toLong()
                      else it.readLong("classId") == MODS.toLong() && works(it, mc) }
            .distinctBy { it.readLong("id") }

        // Case-insensitive match on title or summary; an empty query keeps every hit.
        var hits = mods.map { hit(it) }
            .filter { q.isEmpty() || it.title.contains(q, true) || it.description.contains(q, true) }

        // Only downloads and follows can be sorted locally; other sorts keep the lists' order.
        hits = when (sort) {
            Modrinth.Sort.Downloads -> hits.sortedByDescending { it.downloads }
            Modrinth.Sort.Follows -> hits.sortedByDescending { it.follows }
            else -> hits
        }
        // Offset and limit are not applied here: the whole filtered list is one page, and its size
        // is the total.
        return Modrinth.SearchPage(hits, hits.size)
    }

    /**
     * True only when some latestFilesIndexes entry has exactly this game version and the FABRIC
     * loader value; a missing array gives false.
     */
    private fun works(o: JsonObject, mc: String) =
        o.get("latestFilesIndexes")?.takeIf { it is JsonArray }?.asJsonArray
            ?.any { it.asJsonObject.let { f ->
                f.str("gameVersion") == mc && f.readLong("modLoader") == FABRIC.toLong()
            } } == true

    /**
     * Missing numbers read as 0 and missing strings as empty, so a reply without an id becomes the
     * hit "cf:0".
     */
    private fun hit(o: JsonObject): Modrinth.Hit = Modrinth.Hit(
        id = PREFIX + o.readLong("id"),
        slug = o.str("slug").orEmpty(),
        title = o.str("name").orEmpty(),
        author = authors(o).orEmpty(),
        description = o.str("summary").orEmpty(),
        downloads = o.readLong("downloadCount"), follows = o.readLong("thumbsUpCount"),
        icon = icon(o), categories = emptyList(), modpack = o.readLong("classId") == MODPACKS.toLong(),
    )

    // ---------- project ----------

    fun project(id: String): Modrinth.Project {
        // Not caught: a failed main lookup throws, while the description lookup below falls back
        // to empty text.
        val o = get("/mods/${num(id)}").getAsJsonObject("data")
        // The full description is served separately as HTML.
        val longRaw = runCatching {
            get("/mods/${num(id)}/description").get("data").asString
        }.getOrDefault("")
        // Without a links object, source, issues and wiki are all null.
        val links = o.getAsJsonObject("links")
        return Modrinth.Project(
            id = PREFIX + o.readLong("id"), slug = o.str("slug").orEmpty(),
            title = o.str("name").orEmpty(), description = o.str("summary").orEmpty(),
            body = htmlToMarkdown(longRaw), icon = icon(o),
            downloads = o.readLong("downloadCount"), follows = o.readLong("thumbsUpCount"),
            updated = emptyList(), repo = null,
            source = links?.str("sourceUrl"),
            issues = links?.str("issuesUrl"), wiki = links?.str("wikiUrl"), discord = null,
            gallery = (o.get("screenshots") as? JsonArray)?.map { it.asJsonObject }
                ?.mapNotNull { s -> s.str("url")?.let { Modrinth.GalleryImage(it, s.str("title"), false) } }
                ?: emptyList(),
            page = links?.str("websiteUrl") ?: "https://www.curseforge.com/minecraft/mc-mods/${o.str("slug")}",
            author = authors(o), modpack = o.readLong("classId") == MODPACKS.toLong(),
        )
    }

    /**
     * Same lookup as project, but it keeps only four fields and skips the description request.
     */
    fun brief(id: String): Modrinth.ProjectBrief {
        val o = get("/mods/${num(id)}").getAsJsonObject("data")
        return Modrinth.ProjectBrief(PREFIX + o.readLong("id"), o.str("slug").orEmpty(), o.str("name").orEmpty(), icon(o))
    }

    // ---------- versions ----------

    fun versions(id: String, mc: String, packs: Boolean = false): List<Modrinth.Version> {
        // Pack scope is empty; the mod scope ends in an ampersand so pageSize appends cleanly. One
        // request returns at most 50 files.
        val scope = if (packs) "" else "gameVersion=${urlEncode(mc)}&modLoaderType=$FABRIC&"
        val data = get("/mods/${num(id)}/files?${scope}pageSize=50").getAsJsonArray("data")
        // Sorted by the fileDate string, compared as text.
        return data.map { version(it.asJsonObject) }.sortedByDescending { it.date }
    }

    private fun version(o: JsonObject): Modrinth.Version {
        // In hashes[], algo 1 is SHA-1.
        val sha1 = (o.get("hashes") as? JsonArray)
            ?.map { it.asJsonObject }
            ?.firstOrNull { it.readLong("algo") == 1L }
            ?.str("value")
        // Each file becomes a version with exactly one file, always marked as a release file
        // whatever its releaseType.
        val file = Modrinth.VersionFile(
            url = o.str("downloadUrl").orEmpty(),
            filename = o.str("fileName").orEmpty(),
            sha1 = sha1,
            size = o.readLong("fileLength"),
            release = true,
        )
        // The number drops a trailing .jar, so "foo-1.2.jar" becomes "foo-1.2"; a missing
        // releaseType reads as 0 and maps to release.
        return Modrinth.Version(
            id = PREFIX + o.readLong("id"),
            projectId = PREFIX + o.readLong("modId"),
            name = o.str("displayName").orEmpty(),
            number = o.str("fileName")?.removeSuffix(".jar").orEmpty(),
            type = when (o.readLong("releaseType")) { 2L -> "beta"; 3L -> "alpha"; else -> "release" },
            date = o.str("fileDate").orEmpty(),
            downloads = o.readLong("downloadCount"),
            files = listOf(file),
            dependencies = (o.get("dependencies") as? JsonArray)?.map { it.asJsonObject }?.map { d ->
                Modrinth.Dependency(
                    projectId = PREFIX + d.readLong("modId"), versionId = null,
                    // relationType 3 marks a required dependency; anything else is treated as optional.
                    dependencyType = if (d.readLong("relationType") == 3L) "required" else "optional",
                )
            } ?: emptyList(),
        )
    }

    // ---------- trust ----------

    /** Whether a URL points at one of the two CDNs CurseForge files are served from. */
    fun trusted(url: String): Boolean =
        url.startsWith("https://edge.forgecdn.net/") || url.startsWith("https://mediafilez.forgecdn.net/")

    // ---------- helpers ----------

    private fun authors(o: JsonObject): String? =
        (o.get("authors") as? JsonArray)?.firstOrNull()?.asJsonObject?.str("name")

    /**
     * Prefers the thumbnail over the full logo; null when there is no logo object.
     */
    private fun icon(o: JsonObject): String? =
        (o.get("logo") as? JsonObject)?.let { it.str("thumbnailUrl") ?: it.str("url") }

    /**
     * Turns the headings, list items and paragraphs of a CurseForge HTML description into
     * Markdown and unescapes apostrophes; other markup is left as it is.
     */
    private fun htmlToMarkdown(html: String): String {
        // Only opening tags are rewritten, so "<h2>Intro</h2>" becomes a newline, then "##
        // Intro</h2>".
        var s = html
        s = s.replace(Regex("(?i)<h1[^>]*>"), "\n# ")
        s = s.replace(Regex("(?i)<h2[^>]*>"), "\n## ")
        // Levels three to six all collapse to the same Markdown level.
        s = s.replace(Regex("(?i)<h[3-6][^>]*>"), "\n### ")
        s = s.replace(Regex("(?i)<li[^>]*>"), "\n- ").replace(Regex("(?i)<p[^>]*>"), "\n")
        // Only these two entities are unescaped; others such as &amp; stay as they are.
        return s.replace("&#39;", "'").replace("&rsquo;", "'")
    }

    /**
     * Blank strings read as null, so callers using orEmpty treat blank and absent alike.
     */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
    /**
     * An absent key or a JSON null reads as 0, indistinguishable from a real 0.
     */
    private fun JsonObject.readLong(k: String): Long = get(k)?.takeIf { !it.isJsonNull }?.asLong ?: 0L
}
