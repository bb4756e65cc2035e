/*
 * Checks theme packs. ThemePack.install unpacks a zip holding theme.json and an images folder,
 * returns the parsed colours and loads the background, and ThemeColors.fromJson reads colour hex
 * strings. Each test builds its zips and PNG images in memory.
 */
package dnz.launcher

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.CRC32
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThemesTest {
    /**
     * Six-digit colours get full alpha FF, while the eight-digit accent keeps its own alpha of 80.
     */
    private val colors = """"background":"#101010","sidebar":"#111111","surface":"#121212","surfaceHigh":"#131313",
        "text":"#FFFFFF","muted":"#808080","accent":"#80FF7A45","accent2":"#D94C7A""""

    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Entries are written in the order given, with no directory entries.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }.toByteArray()

    /**
     * The colours sit under launcher, next to the background path inside images/.
     */
    private val manifest = """{"dnzTheme":2,"name":"Sunset","launcher":{$colors,"backgroundImage":"images/bg.png"}}""".toByteArray()

    @Test
    fun themeZipInstallGivesItsColours() {
        val got = ThemePack.install(zip("theme.json" to manifest, "images/bg.png" to png(64, 40)))
        assertEquals(ThemeColors("Sunset", 0xFF101010, 0xFF111111, 0xFF121212, 0xFF131313, 0xFFFFFFFF, 0xFF808080, 0x80FF7A45, 0xFFD94C7A), got)
        // The background is unpacked into the theme folder's images/.
        assertTrue(File(ThemePack.dir, "images/bg.png").isFile)
    }

    @Test
    fun fromJsonReadsBothColourFormsAndRefusesBadOnes() {
        val ok = ThemeColors.fromJson("""{"name":"A","colors":{$colors}}""")!!
        assertEquals(0xFF101010, ok.background)
        assertEquals(0x80FF7A45, ok.accent)
        // A five-digit colour makes the whole theme null rather than a partial one.
        assertNull(ThemeColors.fromJson("""{"name":"A","colors":{${colors.replace("#D94C7A", "#D94C7")}}}"""))
        // A missing colour also gives null.
        assertNull(ThemeColors.fromJson("""{"name":"A","colors":{${colors.substringBefore(",\"accent2\"")}}}"""))
    }

    @Test
    fun packLimits() {
        // A tiny picture whose header claims 25000×25000 is refused from the header alone.
        val claimed = png(1, 1).also { b ->
            ByteBuffer.wrap(b).putInt(16, 25000).putInt(20, 25000).putInt(29, CRC32().apply { update(b, 12, 17) }.value.toInt())
        }
        // The CRC over the header chunk's type and data was recomputed, so the header stays well
        // formed and only the claimed size causes the refusal.
        val huge = assertThrows(IllegalArgumentException::class.java) { ThemePack.install(zip("theme.json" to manifest, "images/bg.png" to claimed)) }
        assertTrue("too large" in huge.message!!)
        // A folder named "Images" in the zip still lands in images/, where the background is read.
        ThemePack.install(zip("theme.json" to manifest, "Images/bg.png" to png(8, 8)))
        // The background is loaded once the image is in place.
        assertTrue(File(ThemePack.dir, "images/bg.png").isFile && ThemePack.background != null)
        // Entries outside images/ are skipped, and a background pointing outside images/ is not loaded.
        val outside = """{"dnzTheme":2,"name":"X","launcher":{$colors,"backgroundImage":"../escape.png"}}""".toByteArray()
        ThemePack.install(zip("theme.json" to outside, "../escape.png" to png(4, 4), "images/../escape.png" to png(4, 4)))
        // Neither path wrote escape.png, whether in the theme folder or beside it.
        assertFalse(File(ThemePack.dir.parentFile, "escape.png").exists() || File(ThemePack.dir, "escape.png").exists())
        assertNull(ThemePack.background)
    }
}
