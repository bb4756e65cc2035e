package dnz.launcher

/** The first-run page's pick: the game version to set up. */
class ProfileChoice(val version: String)
