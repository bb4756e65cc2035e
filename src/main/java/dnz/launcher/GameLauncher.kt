package dnz.launcher

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.coroutineScope

/**
 * Installs and starts the game: the version manifest and version JSONs (with the Fabric loader
 * profile or the Forge installer's version JSON merged in), libraries, natives, client jar, assets,
 * the base mods; then starts it directly or through the official launcher.
 */
object GameLauncher {
    val root = File(System.getProperty("user.home"), ".dnzlauncher/minecraft")
    val libraries = File(root, "libraries")

    /** The official Minecraft Launcher's folder (its profiles and accounts files). */
    val officialDir: File = when {
        Platform.isWindows -> File(System.getenv("APPDATA") ?: System.getProperty("user.home"), ".minecraft")
        Platform.isMac -> File(System.getProperty("user.home"), "Library/Application Support/minecraft")
        else -> File(System.getProperty("user.home"), ".minecraft")
    }

    private val versions = File(root, "versions")
    private val assets = File(root, "assets")
    private const val MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
    private const val FABRIC = "https://meta.fabricmc.net/v2/versions/loader"
    private const val BASE_MODS = "https://launcher.example/basemods/index.json"
    private const val BUNDLED = "dnz-bundled.json"
    private val running = ConcurrentHashMap<String, Process>()

    /** The name the version JSONs' OS rules use for this system, and its architecture. */
    internal val osName = if (Platform.isWindows) "windows" else if (Platform.isMac) "osx" else "linux"
    private val osArch = System.getProperty("os.arch").let {
        if (it == "aarch64" || it == "arm64") "arm64" else if (it.endsWith("64")) "x86_64" else "x86"
    }

    fun instanceDir(profile: Profile): File = File(root, "instances/${profile.folder}")

    /** Installs the base mods of [version] from its zip; notes which files it put there for [bundledFiles]. */
    fun installMods(version: String, modsDir: File, progress: (String, Float) -> Unit) {
        progress(Strings.current("lib.installing"), 0f)
        val info = Net.json(BASE_MODS).asJsonObject.getAsJsonObject(version) ?: return
        val zip = File(root, "basemods/$version.zip")
        Net.download(info.str("url")!!, zip, info.str("sha1"))
        val record = File(modsDir.parentFile, BUNDLED)
        val old = runCatching { readJson(record) }.getOrNull()
        if (old?.str("zip") == info.str("sha1") && bundledFiles(modsDir).values.all { it }) return progress("", 1f)
        // Base mods of the zip this one replaces go first; switched-off ones only after a version change.
        old?.getAsJsonObject("files")?.keySet()?.forEach {
            File(modsDir, it).delete(); if (old.str("version") != version) File(modsDir, "$it.disabled").delete()
        }
        modsDir.mkdirs()
        val files = JsonObject()
        ZipFile(zip).use { z ->
            z.entries().toList().filter { !it.isDirectory && it.name.endsWith(".jar") }.forEach { e ->
                val name = File(e.name).name
                // A base mod the user switched off stays off.
                val target = File(modsDir, "$name.disabled").takeIf { it.isFile } ?: File(modsDir, name)
                z.copy(e, target)
                files.addProperty(name, Net.sha1(target))
            }
        }
        record.writeText(JsonObject().apply {
            addProperty("version", version); addProperty("zip", info.str("sha1")); add("files", files)
        }.toString())
        progress("", 1f)
    }

    /** File name → whether the file in [modsDir] is still the one the base-mod zip put there. */
    fun bundledFiles(modsDir: File): Map<String, Boolean> = runCatching {
        readJson(File(modsDir.parentFile, BUNDLED)).getAsJsonObject("files")
            .entrySet().associate { (name, sha) ->
                name to listOf(File(modsDir, name), File(modsDir, "$name.disabled"))
                    .any { it.isFile && Net.sha1(it) == sha.asString }
            }
    }.getOrDefault(emptyMap())

    fun isRunning(profile: Profile): Boolean = running[profile.folder]?.isAlive == true

    /** A version ready to start: its merged JSON, the loader's own JSON (null for Vanilla), class path, natives. */
    class Prepared(val id: String, val json: JsonObject, val own: JsonObject?, val classpath: List<File>, val natives: File)

    /** Downloads what the profile's version and loader need, and the base mods. */
    suspend fun prepare(profile: Profile, progress: (String, Float) -> Unit): Prepared = coroutineScope {
        val mc = profile.version
        val loader = Versions.loaderOf(profile)
        val label = Strings.current("lib.downloading").replace("%s", "Minecraft $mc")
        progress(label, 0f)
        val entry = Net.json(MANIFEST).asJsonObject.getAsJsonArray("versions").map { it.asJsonObject }
            .firstOrNull { it.str("id") == mc } ?: throw IOException("Minecraft $mc not found")
        val base = File(versions, "$mc/$mc.json").also { Net.download(entry.str("url")!!, it, entry.str("sha1")) }.let(::readJson)
        var own: JsonObject? = null
        val mirrored = mutableListOf<Triple<String, File, String>>()
        val fromInstaller = mutableSetOf<File>()
        when (loader) {
            Loader.Fabric -> {
                val loaders = Net.json("$FABRIC/$mc").asJsonArray.map { it.asJsonObject.getAsJsonObject("loader") }
                val ver = (loaders.firstOrNull { it.get("stable")?.asBoolean == true } ?: loaders.first()).str("version")
                own = Net.json("$FABRIC/$mc/$ver/profile/json").asJsonObject
            }
            Loader.Forge -> {
                val full = Versions.forge.getValue(mc)
                val url = "https://maven.minecraftforge.net/net/minecraftforge/forge/$full/forge-$full-installer.jar"
                val installer = File(libraries, "net/minecraftforge/forge/$full/forge-$full-installer.jar")
                Net.download(url, installer, checksum(url))
                ZipFile(installer).use { z ->
                    own = JsonParser.parseReader(z.getInputStream(z.getEntry("version.json")).reader()).asJsonObject
                    // Libraries shipped inside the installer (the Forge jar itself) come from its maven/ folder.
                    own!!.getAsJsonArray("libraries").mapNotNull { artifact(it.asJsonObject) }.forEach { (u, f, sha) ->
                        val inside = z.getEntry("maven/" + f.relativeTo(libraries).invariantSeparatorsPath)
                        fromInstaller += f
                        if (inside != null) z.copy(inside, f) else mirrored += Triple(u, f, sha ?: checksum(u))
                    }
                }
            }
            Loader.Vanilla -> {}
        }
        val json = own?.let { merge(base, it) } ?: base

        // Libraries (and the natives of this system) of the version and of Fabric; Forge's through the mirrors.
        val libs = json.getAsJsonArray("libraries").map { it.asJsonObject }.filter { allowed(it.getAsJsonArray("rules")) }
        val natives = libs.mapNotNull { lib ->
            val classifier = lib.getAsJsonObject("natives")?.str(osName)?.replace("\${arch}", if (osArch == "x86") "32" else "64")
            classifier?.let { lib.getAsJsonObject("downloads")?.getAsJsonObject("classifiers")?.getAsJsonObject(it) }
                ?.let { Triple(it.str("url")!!, File(libraries, it.str("path")!!), it.str("sha1")) to lib }
        }
        val jars = libs.mapNotNull { artifact(it) }
        val jobs = (jars.filter { it.second !in fromInstaller } + natives.map { it.first }).map { (u, f, sha) ->
            Triple(u, f, sha ?: checksum(u))
        }
        val client = File(versions, "$mc/$mc.jar")
        val dl = json.getAsJsonObject("downloads").getAsJsonObject("client")
        parallelDownloadJobs(jobs + Triple(dl.str("url")!!, client, dl.str("sha1")!!), progress, label, 0.05f, 0.4f)
        if (mirrored.isNotEmpty()) parallelDownloadWithMirrorsJobs(mirrored, progress, "Forge", 0.4f, 0.45f)

        val nativesDir = File(versions, "$mc/natives")
        natives.forEach { (job, lib) ->
            val exclude = lib.getAsJsonObject("extract")?.getAsJsonArray("exclude")?.map { it.asString }.orEmpty()
            ZipFile(job.second).use { z ->
                z.entries().toList().filter { e -> !e.isDirectory && ".." !in e.name && exclude.none { e.name.startsWith(it) } }
                    .forEach { z.copy(it, File(nativesDir, it.name)) }
            }
        }

        val ai = json.getAsJsonObject("assetIndex")
        val index = File(assets, "indexes/${ai.str("id")}.json").also { Net.download(ai.str("url")!!, it, ai.str("sha1")) }
        // Objects are named by their hash: one already there with the right size is kept as is.
        val objects = readJson(index).getAsJsonObject("objects").entrySet().map { it.value.asJsonObject }
            .distinctBy { it.str("hash") }.mapNotNull { o ->
                val h = o.str("hash")!!
                val f = File(assets, "objects/${h.take(2)}/$h")
                if (f.isFile && f.length() == o.get("size").asLong) null
                else Triple("https://resources.download.minecraft.net/${h.take(2)}/$h", f, h)
            }
        parallelDownloadJobs(objects, progress, label, 0.45f, 0.9f)

        if (loader != Loader.Vanilla) installMods(mc, Library.modsDir(profile)) { s, f -> progress(s, 0.9f + f * 0.1f) }
        Prepared(json.str("id")!!, json, own, jars.map { it.second }.distinct() + client, nativesDir)
    }

    /** Installs and starts the game itself; [onExit] gets its exit code and how long it ran (ms). */
    suspend fun launch(
        profile: Profile, account: Account, ramGb: Int, join: String?,
        progress: (String, Float) -> Unit, onExit: (Int, Long) -> Unit,
    ) {
        val p = prepare(profile, progress)
        val dir = instanceDir(profile).apply { mkdirs() }
        // 1.20+ version JSONs take the server through quick play; older ones get --server/--port.
        val quick = join != null && "\${quickPlayMultiplayer}" in p.json.toString()
        val vars = mapOf(
            "auth_player_name" to account.name, "version_name" to p.id, "game_directory" to dir.path,
            "assets_root" to assets.path, "game_assets" to assets.path,
            "assets_index_name" to p.json.getAsJsonObject("assetIndex").str("id")!!,
            "auth_uuid" to account.uuid.replace("-", ""), "auth_access_token" to account.accessToken.ifEmpty { "0" },
            "clientid" to "", "auth_xuid" to "", "user_type" to "msa", "user_properties" to "{}",
            "version_type" to (p.json.str("type") ?: "release"), "natives_directory" to p.natives.path,
            "launcher_name" to "dnz-launcher", "launcher_version" to "1",
            "classpath" to p.classpath.joinToString(File.pathSeparator) { it.path },
            "classpath_separator" to File.pathSeparator, "library_directory" to libraries.path,
            "quickPlayMultiplayer" to (join ?: ""),
        )
        val features = mapOf("is_quick_play_multiplayer" to quick)
        val server = if (join != null && !quick)
            listOf("--server", join.substringBeforeLast(':'), "--port", join.substringAfterLast(':', "25565")) else emptyList()
        val cmd = listOf(Updater.java, "-Xmx${ramGb}G") + arguments(p.json, "jvm", vars, features) + p.json.str("mainClass")!! +
            arguments(p.json, "game", vars, features) + server
        val process = ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(File(dir, "dnz-launcher.log")).start()
        running[profile.folder] = process
        val t0 = System.currentTimeMillis()
        process.onExit().thenAccept { running.remove(profile.folder, it); onExit(it.exitValue(), System.currentTimeMillis() - t0) }
    }

    /**
     * Prepares the profile, hands its version to the official launcher (version JSON and Forge's own
     * libraries in its folder, a profile in launcher_profiles.json) and starts it.
     */
    suspend fun official(profile: Profile, ramGb: Int, progress: (String, Float) -> Unit) {
        val p = prepare(profile, progress)
        p.own?.let { own ->
            File(officialDir, "versions/${p.id}/${p.id}.json").apply { parentFile.mkdirs(); writeText(own.toString()) }
            own.getAsJsonArray("libraries").mapNotNull { artifact(it.asJsonObject)?.second }.filter { it.isFile }
                .forEach { it.copyTo(File(officialDir, "libraries/" + it.relativeTo(libraries).path), true) }
        }
        val file = File(officialDir, "launcher_profiles.json")
        val all = runCatching { readJson(file) }.getOrNull() ?: JsonObject()
        val profiles = all.getAsJsonObject("profiles") ?: JsonObject().also { all.add("profiles", it) }
        val now = Instant.now().toString()
        val o = profiles.getAsJsonObject("dnz-${profile.folder}") ?: JsonObject().apply {
            addProperty("created", now); addProperty("type", "custom"); addProperty("icon", "Furnace")
        }
        o.addProperty("name", profile.name)
        o.addProperty("lastVersionId", p.id)
        o.addProperty("gameDir", instanceDir(profile).absolutePath)
        o.addProperty("javaArgs", "-Xmx${ramGb}G")
        o.addProperty("lastUsed", now)
        profiles.add("dnz-${profile.folder}", o)
        if (!all.has("version")) all.addProperty("version", 3)
        file.parentFile.mkdirs()
        file.writeText(GsonBuilder().setPrettyPrinting().create().toJson(all))
        ProcessBuilder("minecraft-launcher", "--workDir", officialDir.path).inheritIO().start()
    }

    /** Whether rules allow an entry here: no rules = yes; otherwise the last matching rule decides (none = no). */
    internal fun allowed(rules: JsonArray?, features: Map<String, Boolean> = emptyMap()): Boolean {
        if (rules == null) return true
        var ok = false
        for (r in rules.map { it.asJsonObject }) {
            val os = r.getAsJsonObject("os")
            val matches = (os?.str("name")?.let { it == osName } ?: true) &&
                (os?.str("arch")?.let { it == osArch } ?: true) &&
                (os?.str("version")?.let { Regex(it).containsMatchIn(System.getProperty("os.version")) } ?: true) &&
                (r.getAsJsonObject("features")?.entrySet()?.all { (k, v) -> (features[k] ?: false) == v.asBoolean } ?: true)
            if (matches) ok = r.str("action") == "allow"
        }
        return ok
    }

    /** The "jvm" or "game" arguments: the `arguments` form with its rules, else the old `minecraftArguments`; templates filled. */
    internal fun arguments(json: JsonObject, kind: String, vars: Map<String, String>, features: Map<String, Boolean>): List<String> {
        val list = json.getAsJsonObject("arguments")?.getAsJsonArray(kind)?.flatMap { el ->
            if (el.isJsonPrimitive) listOf(el.asString)
            else el.asJsonObject.takeIf { allowed(it.getAsJsonArray("rules"), features) }?.get("value")
                ?.let { v -> if (v.isJsonArray) v.asJsonArray.map { it.asString } else listOf(v.asString) }.orEmpty()
        } ?: if (kind == "game") json.str("minecraftArguments").orEmpty().split(' ').filter { it.isNotEmpty() }
        else listOf("-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}")
        return list.map { a -> Regex("""\$\{(\w+)}""").replace(a) { vars[it.groupValues[1]] ?: it.value } }
    }

    /**
     * A loader's version JSON over the one it inherits from: its libraries appended (replacing the
     * parent's of the same group and artifact), its arguments added, its other fields (id, mainClass…) winning.
     */
    internal fun merge(parent: JsonObject, child: JsonObject): JsonObject {
        val out = parent.deepCopy()
        child.entrySet().filter { it.key != "libraries" && it.key != "arguments" }.forEach { out.add(it.key, it.value) }
        out.remove("inheritsFrom")
        val mine = child.getAsJsonArray("libraries")?.map { it.asJsonObject }.orEmpty()
        fun key(lib: JsonObject) = lib.str("name")!!.split(':').let { it.take(2) + it.drop(3) }
        val keys = mine.map(::key).toSet()
        out.add("libraries", JsonArray().apply {
            parent.getAsJsonArray("libraries")?.filter { key(it.asJsonObject) !in keys }?.forEach(::add)
            mine.forEach(::add)
        })
        child.getAsJsonObject("arguments")?.let { ca ->
            val pa = out.getAsJsonObject("arguments") ?: JsonObject().also { out.add("arguments", it) }
            ca.entrySet().forEach { (k, v) -> pa.add(k, (pa.getAsJsonArray(k) ?: JsonArray()).apply { addAll(v.asJsonArray) }) }
        }
        return out
    }

    /** (url, file, sha1) of a library's jar: the `downloads.artifact` form or the Maven `name` (+ `url`) form; null for natives-only. */
    private fun artifact(lib: JsonObject): Triple<String, File, String?>? {
        lib.getAsJsonObject("downloads")?.let { d ->
            val a = d.getAsJsonObject("artifact") ?: return null
            return Triple(a.str("url").orEmpty(), File(libraries, a.str("path")!!), a.str("sha1"))
        }
        val parts = lib.str("name")!!.split(':')
        val (g, a, v) = parts
        val c = parts.getOrNull(3)?.let { "-$it" }.orEmpty()
        val path = "${g.replace('.', '/')}/$a/$v/$a-$v$c.jar"
        val repo = lib.str("url")?.let { if (it.endsWith("/")) it else "$it/" } ?: "https://libraries.minecraft.net/"
        return Triple(repo + path, File(libraries, path), lib.str("sha1") ?: lib.getAsJsonArray("checksums")?.firstOrNull()?.asString)
    }

    /** For a library its JSON gives no checksum: the one its Maven repository keeps next to it (`<file>.sha1`). */
    private fun checksum(url: String): String = runCatching {
        val f = File.createTempFile("dnz", ".sha1")
        try { Net.download("$url.sha1", f, null); f.readText().trim().take(40) } finally { f.delete() }
    }.getOrElse { throw IOException("No checksum for $url") }

    internal fun readJson(f: File) = JsonParser.parseString(f.readText()).asJsonObject

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    private fun ZipFile.copy(e: ZipEntry, to: File) {
        to.parentFile.mkdirs()
        getInputStream(e).use { i -> to.outputStream().use { i.copyTo(it) } }
    }
}
