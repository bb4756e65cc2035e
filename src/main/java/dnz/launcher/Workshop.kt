package dnz.launcher

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Theme workshop: the official theme catalog plus the signed-in player's cloud library
 * (a flat list of catalog theme ids). The cloud library needs the player to be signed in with Microsoft.
 */
object Workshop {
    private const val CATALOG = "https://launcher.example/workshop.json"
    private const val LIBRARY = "https://cloud.launcher.example/workshop/library"
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()

    data class Item(
        val id: String, val type: String, val name: String, val author: String,
        val created: String, val tags: List<String>,
        val description: String, val descriptionTr: String?, val colors: ThemeColors?
    )

    /** Official themes from the catalog; entries that fail to parse or are not colored themes are skipped. */
    fun catalog(): List<Item> {
        val root = Net.json(CATALOG).asJsonObject
        // A missing items array fails the whole call; only per-entry errors are skipped.
        return root.get("items").asJsonArray.mapNotNull { el ->
            runCatching {
                val o = el.asJsonObject
                val c = o.get("colors")?.asJsonObject
                // Wraps the entry's colors with its name into a standalone JSON string for
                // ThemeColors.fromJson; an entry without colors gets null and is dropped by the
                // final filter.
                val col = c?.let { ThemeColors.fromJson(JsonObject().apply {
                    addProperty("name", str(o, "name")); add("colors", it)
                }.toString()) }
                // A missing id or name throws inside runCatching, so only that entry is skipped.
                Item(str(o, "id")!!, str(o, "type") ?: "theme", str(o, "name")!!,
                    str(o, "author") ?: "Acme Official", str(o, "created") ?: "",
                    o.get("tags")?.asJsonArray?.map { it.asString } ?: emptyList(),
                    str(o, "description") ?: "", str(o, "description_tr"), col)
            }.getOrNull()
        }.filter { it.type == "theme" && it.colors != null }
    }

    /** Signed in with Microsoft (ready to sync). */
    val canSync get() = MicrosoftAuth.hasSaved

    /** GET the cloud library (the player's themes by catalog id).
     * Returns the id list (maybe empty) or null if not signed in / unauthorized. */
    fun library(): List<String>? {
        val tok = MicrosoftAuth.idToken() ?: return null
        val r = http.send(HttpRequest.newBuilder(URI.create(LIBRARY))
            .header("Authorization", "Bearer $tok").timeout(Duration.ofSeconds(20)).GET().build(),
            HttpResponse.BodyHandlers.ofString())
        // A rejected token is treated like being signed out; other non-200 statuses throw instead.
        if (r.statusCode() == 401) return null
        if (r.statusCode() != 200) throw IllegalStateException("Acme Cloud: HTTP ${r.statusCode()}")
        val root = JsonParser.parseString(r.body()).asJsonObject
        // A missing items field means an empty library, keeping null for unauthorized.
        return root.get("items")?.asJsonArray?.map { it.asString } ?: emptyList()
    }

    /** PUT the cloud library. Returns true on success. */
    fun saveLibrary(ids: List<String>): Boolean = runCatching {
        // This return leaves saveLibrary, since runCatching is inline; network or timeout errors
        // also end as false.
        val tok = MicrosoftAuth.idToken() ?: return false
        val arr = JsonArray().also { a -> ids.forEach { a.add(it) } }
        val body = JsonObject().apply { add("items", arr) }.toString()
        val r = http.send(HttpRequest.newBuilder(URI.create(LIBRARY))
            .header("Authorization", "Bearer $tok").header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(20)).PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString())
        r.statusCode() == 200
    }.getOrDefault(false)

    /**
     * An explicit JSON null counts as absent, so caller defaults apply.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.let { if (it.isJsonNull) null else it.asString }
}
