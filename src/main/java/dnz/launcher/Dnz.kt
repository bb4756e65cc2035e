package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix

/**
 * State-backed fields, so composables that read any colour getter recompose when the theme,
 * palette or accent changes.
 */
internal object Dnz {
    /** Which built-in look is active. [LauncherTheme.Mono] desaturates the whole launcher. */
    var theme by mutableStateOf(LauncherTheme.Colorful)

    /** Non-null while a Workshop theme or a picked accent is applied: overrides the built-in palette. */
    var custom by mutableStateOf<ThemeColors?>(null)

    /** Chosen main (accent) colour. Null = default. */
    var chosenAccent by mutableStateOf<Long?>(null)
        private set

    /** Main-colour presets for the picker (ARGB longs). The first entry is the default. */
    val ACCENTS = listOf(
        0xFFFF8A3D, 0xFFFF4D5E, 0xFFFF5FA8, 0xFF9D6BFF,
        0xFF4F8BFF, 0xFF2FD3E0, 0xFF3DDC84, 0xFFFFC83D,
    )

    /** Id of the Workshop item whose theme is applied; null = none. */
    var workshopId by mutableStateOf<String?>(null)
        private set

    /**
     * Clears the accent and forces the colourful theme, so the built-in look is colourful once the
     * Workshop palette is later dropped.
     */
    fun useWorkshopTheme(id: String, colors: ThemeColors) {
        chosenAccent = null
        theme = LauncherTheme.Colorful
        custom = colors
        workshopId = id
    }

    fun pickAccent(color: Long?) {
        workshopId = null  // picking a colour drops the Workshop theme
        val c = color.takeIf { it != null && it != ACCENTS[0] }  // default colour = no custom accent
        chosenAccent = c
        if (c != null) theme = LauncherTheme.Colorful  // a chosen colour switches back to the colourful theme
        // Example: accent 0xFFFF8A3D gives accent2 0xFFCC6E30 (each channel times 0.8).
        custom = c?.let { ThemeColors.DEFAULT.copy(name = "Accent", accent = it, accent2 = it.darker()) }
    }

    private fun Long.darker(): Long {
        // Scales one channel by 0.8 and truncates: 0x3D (61) becomes 48 (0x30). Input alpha is
        // discarded.
        fun ch(shift: Int) = (((this shr shift) and 0xFF) * 0.8).toLong() shl shift
        return 0xFF000000 or ch(16) or ch(8) or ch(0)
    }

    /**
     * Mono applies only with no custom palette; any custom palette overrides the mono built-ins.
     */
    private val isMono get() = custom == null && theme == LauncherTheme.Mono

    private fun pick(color: Long, monoColor: Long) = Color(if (isMono) monoColor else color)

    /** A custom palette wins outright; otherwise the colourful/mono built-ins apply. */
    private inline fun pickCustom(color: Long, monoColor: Long, fromCustom: (ThemeColors) -> Long) =
        custom?.let { Color(fromCustom(it)) } ?: pick(color, monoColor)

    val background get() = pickCustom(0xFF0A0D12, 0xFF050505) { it.background }
    val sidebar get() = pickCustom(0xFF0A0D12, 0xFF0B0B0B) { it.sidebar }
    val surface get() = pickCustom(0xFF151B25, 0xFF141414) { it.surface }
    val surfaceHigh get() = pickCustom(0xFF1C2330, 0xFF1F1F1F) { it.surfaceHigh }
    /**
     * Uses the custom text RGB at alpha 0x22: text 0xFFF2F4FA gives border 0x22F2F4FA.
     */
    val border get() = pickCustom(0x22FFFFFF, 0x26FFFFFF) { 0x22000000L or (it.text and 0x00FFFFFF) }
    val accent get() = pickCustom(0xFFFF8A3D, 0xFFF2F2F2) { it.accent }
    val accent2 get() = pickCustom(0xFFFF6A1A, 0xFFB8B8B8) { it.accent2 }
    /**
     * accent3, success and danger ignore the custom palette and follow only the built-in theme.
     */
    val accent3 get() = pick(0xFF3ED6D0, 0xFF7A7A7A)
    /** Text drawn on the accent colour: dark on bright accents, white otherwise. */
    val onAccent get() = pickCustom(0xFF0A0D12, 0xFF000000) { if (luminance(it.accent) > 0.55f) 0xFF0A0D12 else 0xFFFFFFFF }
    val text get() = pickCustom(0xFFF2F4FA, 0xFFF5F5F5) { it.text }
    val muted get() = pickCustom(0xFF8C95AB, 0xFF9A9A9A) { it.muted }
    val success get() = pick(0xFF7CE38B, 0xFFFFFFFF)
    val danger get() = pick(0xFFFF6B6B, 0xFFFF6B6B)

    /** `null` when colourful (no tint); a grayscale filter when monochrome. Applied to brand logos. */
    val logoFilter: ColorFilter? get() = if (isMono) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null

    val accentGradient get() = Brush.horizontalGradient(listOf(accent, accent2))

    val heroGradient get() = custom?.let {
        // Tint with the accent colours over the custom background.
        Brush.linearGradient(listOf(mix(it.background, it.accent, 0.45f), mix(it.background, it.accent2, 0.30f), Color(it.background)))
    } ?: if (isMono) Brush.linearGradient(
        listOf(Color(0xFF2E2E2E), Color(0xFF161616), Color(0xFF050505)),
    ) else Brush.linearGradient(
        listOf(Color(0xFF1B3F8F), Color(0xFF3A2A8C), Color(0xFF5B1F7A)),
    )

    /** Perceived brightness of a 0xAARRGGBB colour, 0..1. */
    private fun luminance(c: Long): Float =
        (0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)) / 255f

    /** Linear blend of two 0xAARRGGBB colours (t=0 → a, t=1 → b), opaque result. */
    private fun mix(a: Long, b: Long, t: Float): Color {
        // Alpha of both inputs is ignored. t=0.45 takes 55% of a and 45% of b per channel.
        fun ch(shift: Int) = (((a shr shift) and 0xFF) * (1 - t) + ((b shr shift) and 0xFF) * t) / 255f
        return Color(ch(16), ch(8), ch(0))
    }
}
