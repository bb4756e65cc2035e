package dnz.launcher

/** The operating system the launcher runs on. */
object Platform {
    private val os = System.getProperty("os.name").lowercase()
    val isMac = "mac" in os
    val isWindows = "windows" in os
}
