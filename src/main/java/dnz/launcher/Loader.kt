package dnz.launcher

/** Mod loaders a profile can run on; which one a version offers is decided by [Versions.loaders]. */
enum class Loader { Fabric, Forge, Vanilla }
