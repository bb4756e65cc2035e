package dnz.launcher

/**
 * One game setup: its name, game version and note, the instance folder under the game root, the
 * pinned loader (a [Loader] name, null = the version's default), its own RAM in GB (null = the
 * global setting) and its picture (a file in the instance folder, null = none).
 */
data class Profile(
    val name: String,
    val version: String,
    val note: String = "",
    val folder: String = name,
    val loader: String? = null,
    val ramGb: Int? = null,
    val picture: String? = null,
)
