package dnz.launcher

/** Self-update. (skeleton: filled by the Updates issue) */
object Updater {
    val current: String? = Updater::class.java.`package`?.implementationVersion
    @Volatile var ready: String? = null
    fun check(): Unit = TODO()
    fun restartNow(): Boolean = TODO()
    fun updateAtStart(args: Array<String>): Boolean = false
}
