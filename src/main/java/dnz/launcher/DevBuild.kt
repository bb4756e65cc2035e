package dnz.launcher

/**
 * Whether this build was produced from source, as flagged by the
 * `dnz.dev` JVM system property being "true".
 */
object DevBuild {
    /**
     * Read once when the object initialises. An absent property yields false, and later changes to
     * the property are ignored.
     */
    val fromSource: Boolean = System.getProperty("dnz.dev") == "true"
}
