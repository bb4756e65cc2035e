package dnz.launcher

/** The UI texts by language; a key missing in a table falls back to English, then to the key. */
object Strings {
    @Volatile var currentLang = Lang.EN

    private fun table(lang: Lang): Map<String, String> = when (lang) {
        Lang.TR -> turkishStrings
        Lang.EN -> englishStrings
        Lang.DE -> germanStrings
    }

    fun get(lang: Lang, key: String): String = table(lang)[key] ?: englishStrings[key] ?: key

    /** For code without a state at hand: the language the UI shows now. */
    fun current(key: String): String = get(currentLang, key)
}
