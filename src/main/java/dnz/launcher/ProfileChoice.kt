package dnz.launcher

/** The first-run page's pick. (skeleton: filled by the Play issue) */
class ProfileChoice(val version: String)
