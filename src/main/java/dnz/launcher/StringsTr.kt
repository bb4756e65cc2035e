package dnz.launcher

/** Turkish UI text, looked up by key (the keys of [germanStrings]). */
val turkishStrings: Map<String, String> = mapOf(
)
