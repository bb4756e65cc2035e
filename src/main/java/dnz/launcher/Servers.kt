package dnz.launcher

/** A profile's server list and the server-list ping. (skeleton: filled by the Servers issue) */
object Servers {
    fun add(profile: Profile, name: String, address: String): Unit = TODO()
    fun remove(profile: Profile, address: String): Unit = TODO()
    fun ping(address: String): ServerStatus = TODO()
    fun requestJoin(profile: Profile, server: SavedServer): Unit = TODO()

    /** The address a join asked for this profile, handed once to the next game start; null = none. */
    fun takeJoin(profile: Profile): String? = null
}

/** Reloads the Servers screen's list. (skeleton) */
suspend fun reload(state: LauncherState): Unit = TODO()
