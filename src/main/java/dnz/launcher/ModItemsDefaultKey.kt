package dnz.launcher

/**
 * A null key makes the lazy list fall back to position-based keys.
 */
internal object ModItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
