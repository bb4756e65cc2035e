package dnz.launcher

/** A signed-in game account: player name, uuid and the game services token; offline = the test account. */
data class Account(val name: String, val uuid: String, val accessToken: String, val offline: Boolean = false)
