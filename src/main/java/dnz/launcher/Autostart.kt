package dnz.launcher

/** Start with the computer. (skeleton: filled by the tray issue) */
object Autostart {
    fun isEnabled(): Boolean = false
}
