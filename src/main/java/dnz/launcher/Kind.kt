package dnz.launcher

/** What the Mods screen browses; [key] is the chip's text key. */
enum class Kind(val key: String) {
    Mods("lib.kind.mods"), Packs("lib.kind.packs"), Modpacks("lib.kind.modpacks"), Workshop("lib.workshop"),
}
