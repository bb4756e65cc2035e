package dnz.launcher

class FoundSkin(
    val name: String,
    val url: String,
    val skin: LoadedSkin,
    /** A kép nyers bájtjai, ha vannak. */
    val png: ByteArray? = null,
) {
    /**
     * Returns a copy with only the slim flag changed; the image, legacy flag and raw bytes are
     * kept.
     */
    fun withSlim(slim: Boolean): FoundSkin =
        FoundSkin(name, url, LoadedSkin(skin.image, slim, skin.legacy), png)
}
