package dnz.launcher

/**
 * Gives every item the same null content type, the lazy list's default.
 */
internal object ModItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
