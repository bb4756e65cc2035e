package dnz.launcher

/** English UI text, looked up by key (the keys of [germanStrings]). */
val englishStrings: Map<String, String> = mapOf(
)
