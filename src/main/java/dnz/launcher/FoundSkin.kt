package dnz.launcher

class FoundSkin(
    val name: String,
    val url: String,
    val skin: LoadedSkin,
    /** The picture's raw bytes, if any. */
    val png: ByteArray? = null,
) {
    /**
     * Returns a copy with only the slim flag changed; the image, legacy flag and raw bytes are
     * kept.
     */
    fun withSlim(slim: Boolean): FoundSkin =
        FoundSkin(name, url, LoadedSkin(skin.image, slim, skin.legacy), png)
}
