/*
 * Holds a full launcher palette and parses one from theme JSON. fromJson reads each named colour
 * from the "colors" object, checks its hex form and widens six-digit values to opaque ARGB. Any
 * missing key, wrong type or bad value makes the whole result null rather than a partial palette.
 */
package dnz.launcher

import com.google.gson.JsonParser

/** A launcher palette as 0xAARRGGBB longs. */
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
        /**
         * Regex.matches must match the whole string, so the colour needs a leading # followed by
         * exactly 6 or 8 hex digits.
         */
        private val HEX = Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")

        /** Reads `{"name", "colors": {…}}` with colours as `#RRGGBB` or `#AARRGGBB`; null if any colour is missing or bad. */
        fun fromJson(json: String): ThemeColors? = runCatching {
            val o = JsonParser.parseString(json).asJsonObject
            val c = o.getAsJsonObject("colors")
            fun col(k: String): Long {
                val s = c.get(k).asString
                require(s.matches(HEX)) { "bad colour $k: $s" }
                val v = s.substring(1).toLong(16)
                // Six-digit colours get full alpha: #123456 gives 0x123456 or 0xFF000000, which is
                // 0xFF123456. Eight-digit colours keep their own alpha.
                return if (s.length == 7) v or 0xFF000000 else v
            }
            ThemeColors(
                o.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "Theme",
                col("background"), col("sidebar"), col("surface"), col("surfaceHigh"),
                col("text"), col("muted"), col("accent"), col("accent2"),
            )
        }.getOrNull()
    }
}
