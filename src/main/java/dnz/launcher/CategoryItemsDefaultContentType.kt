package dnz.launcher

/**
 * Gives every item the same null content type, the lazy list's default.
 */
internal object CategoryItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
