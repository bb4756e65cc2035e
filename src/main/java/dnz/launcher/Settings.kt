/*
 * Persists the launcher's user choices as pretty-printed JSON in the user's home folder. snapshot
 * copies LauncherState fields and the theme fields held by Dnz into an immutable Snapshot. save
 * serialises that copy through a temp file. load reads the file back key by key into a
 * LauncherState and Dnz. A missing key leaves the current value in place, except lastVersion,
 * which is always assigned.
 */
package dnz.launcher

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * What the launcher remembers for the user, in ~/.dnzlauncher/settings.json. [snapshot] copies the
 * state on the UI thread; [save] writes that copy from any thread.
 */
object Settings {
    private val file = File(System.getProperty("user.home"), ".dnzlauncher/settings.json")
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Gson serialises Snapshot by reflection, so its property names become the JSON keys that load
     * reads back.
     */
    class Snapshot(
        val language: Lang,
        val ramGb: Float,
        val launchMode: LaunchMode,
        val profiles: List<Profile>,
        val selectedProfile: Int,
        val theme: LauncherTheme,
        val accent: Long?,
        val workshopId: String?,
        val custom: ThemeColors?,
        val skinAnimation: Boolean,
        val setupDone: Boolean,
        val lastVersion: String?,
    )

    /**
     * profiles.toList() copies the list, so an edit made on the UI thread after the snapshot does
     * not change what save writes.
     */
    fun snapshot(state: LauncherState) = Snapshot(
        state.language, state.ramGb, state.launchMode, state.profiles.toList(), state.selectedProfile,
        Dnz.theme, Dnz.chosenAccent, Dnz.workshopId, Dnz.custom, state.skinAnimation, state.setupDone,
        state.lastVersion,
    )

    @Synchronized
    fun save(snap: Snapshot) {
        // Any failure while writing is only printed to stderr and is not passed to the caller.
        runCatching {
            file.parentFile.mkdirs()
            // Writing a temp file and renaming it keeps a crash mid-write from truncating
            // settings.json. File.renameTo can fail, for example when the target already exists on
            // some platforms; then the text is copied over the target and the temp file is
            // deleted.
            val temp = File(file.parentFile, "settings.json.tmp")
            temp.writeText(gson.toJson(snap))
            if (!temp.renameTo(file)) { file.writeText(temp.readText()); temp.delete() }
        }.onFailure { System.err.println("Settings not saved: $it") }
    }

    fun load(state: LauncherState) {
        if (!file.isFile) return
        // hadSettings is set as soon as the file exists, even if its JSON turns out to be
        // unreadable below.
        state.hadSettings = true
        // If the JSON cannot be parsed or its root is not an object, the load ends here and the
        // state is otherwise left as it was.
        val o = runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull() ?: return
        // str treats an absent key and an explicit JSON null alike as null.
        fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString
        // Enum constants are matched by exact name; an unknown name leaves the current language.
        o.str("language")?.let { v -> Lang.values().firstOrNull { it.name == v } }?.let { state.language = it }
        o.get("ramGb")?.asFloat?.let { state.ramGb = it }
        o.str("launchMode")?.let { v -> LaunchMode.values().firstOrNull { it.name == v } }?.let { state.launchMode = it }
        // Each profile needs a name and a version; the !! inside runCatching drops any entry
        // missing either. A missing note becomes empty and a missing folder defaults to the name.
        // If no entry survives, the existing profiles are kept.
        o.getAsJsonArray("profiles")?.mapNotNull { el ->
            runCatching {
                val p = el.asJsonObject
                Profile(p.str("name")!!, p.str("version")!!, p.str("note") ?: "", p.str("folder") ?: p.str("name")!!,
                    p.str("loader"), p.get("ramGb")?.takeIf { !it.isJsonNull }?.asInt, p.str("picture"))
            }.getOrNull()
        }?.takeIf { it.isNotEmpty() }?.let { state.profiles.clear(); state.profiles.addAll(it) }
        // The index is clamped to the list as it now stands, so with 3 profiles a stored 7 becomes
        // 2.
        o.get("selectedProfile")?.asInt?.let { state.selectedProfile = it.coerceIn(0, state.profiles.lastIndex) }
        o.get("skinAnimation")?.asBoolean?.let { state.skinAnimation = it }
        o.get("setupDone")?.asBoolean?.let { state.setupDone = it }
        state.lastVersion = o.str("lastVersion")
        o.str("theme")?.let { v -> LauncherTheme.values().firstOrNull { it.name == v } }?.let { Dnz.theme = it }
        val custom = o.getAsJsonObject("custom")?.let { runCatching { gson.fromJson(it, ThemeColors::class.java) }.getOrNull() }
        val workshopId = o.str("workshopId")
        val accent = o.get("accent")?.takeIf { !it.isJsonNull }?.asLong
        // Theme precedence: a Workshop theme needs both its id and readable custom colours.
        // Otherwise a stored accent wins, and otherwise custom colours alone are applied. For
        // example, a workshopId with no custom object but an accent falls through to pickAccent.
        when {
            workshopId != null && custom != null -> Dnz.useWorkshopTheme(workshopId, custom)
            accent != null -> Dnz.pickAccent(accent)
            custom != null -> Dnz.custom = custom
        }
    }
}
