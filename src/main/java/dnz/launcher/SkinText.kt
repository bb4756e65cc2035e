package dnz.launcher

/** The skin texts are written inline in three languages; this picks the one the UI shows. */
internal fun skinText(state: LauncherState, tr: String, en: String, de: String): String = when (state.language) {
    Lang.TR -> tr
    Lang.DE -> de
    Lang.EN -> en
}
