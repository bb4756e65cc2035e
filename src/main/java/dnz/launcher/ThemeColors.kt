package dnz.launcher

/** A launcher palette as 0xAARRGGBB longs. (skeleton: filled by the Themes issue) */
data class ThemeColors(
    val name: String,
    val background: Long,
    val sidebar: Long,
    val surface: Long,
    val surfaceHigh: Long,
    val text: Long,
    val muted: Long,
    val accent: Long,
    val accent2: Long,
) {
    companion object {
        val DEFAULT = ThemeColors("Default", 0xFF0A0D12, 0xFF0A0D12, 0xFF151B25, 0xFF1C2330, 0xFFF2F4FA, 0xFF8C95AB, 0xFFFF8A3D, 0xFFFF6A1A)
        fun fromJson(json: String): ThemeColors? = TODO()
    }
}
