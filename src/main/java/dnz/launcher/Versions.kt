package dnz.launcher

// Which versions the launcher knows and which loaders each supports.
object Versions {
    val all = listOf("26.3", "26.2", "1.21.11", "1.20.1", "1.16.5", "1.12.2", "1.8.9")
    private val fabric = setOf("26.3", "26.2", "1.21.11", "1.20.1", "1.16.5")
    val forge = mapOf( // mc -> Forge full version
        "1.8.9" to "1.8.9-11.15.1.2318-1.8.9",
        "1.12.2" to "1.12.2-14.23.5.2847"
    )

    fun loaders(mc: String): List<Loader> = buildList {
        if (mc in fabric) add(Loader.Fabric)
        if (mc in forge) add(Loader.Forge)
        add(Loader.Vanilla)
    }.let { l -> if (mc == "1.8.9" || mc == "1.12.2") l.sortedBy { if (it == Loader.Forge) 0 else 1 } else l }

    /**
     * This never throws, because Vanilla is always in the list.
     */
    fun loader(mc: String) = loaders(mc).first()

    // The profile's chosen loader if the version supports it, else the default.
    fun loaderOf(profile: Profile): Loader {
        // An unknown or unsupported pinned name falls back to the version's default.
        val pinned = profile.loader?.let { name -> Loader.values().firstOrNull { it.name == name } }
        return pinned?.takeIf { it in loaders(profile.version) } ?: loader(profile.version)
    }
    fun hasDnzClient(mc: String, loader: Loader) =
        (mc.startsWith("26.") && loader == Loader.Fabric) || (mc == "1.8.9" && loader == Loader.Forge)
}
