package dnz.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

class TrayTest {
    @Test
    fun logLevelOfGameLines() {
        assertEquals(Level.Error, levelOf("[12:00:01] [Render thread/ERROR]: Failed"))
        // A WARN line that names an exception counts as an error.
        assertEquals(Level.Error, levelOf("[12:00:01] [main/WARN]: java.io.IOException: gone"))
        // A stack trace line, a tab followed by at, counts as an error.
        assertEquals(Level.Error, levelOf("\tat net.minecraft.Main.main(Main.java:1)"))
        assertEquals(Level.Warn, levelOf("[12:00:01] [main/WARN]: Slow"))
        assertEquals(Level.Info, levelOf("[12:00:01] [main/INFO]: Loading"))
    }

    @Test
    fun autostartEntryRoundTrip() {
        // Only where the entry is a file under the test home (not the registry, not a real config folder).
        assumeTrue(!Platform.isWindows && Autostart.entry.startsWith(System.getProperty("user.home")))
        Autostart.set(true)
        assertTrue(Autostart.isEnabled())
        // The entry either quotes --background as an argument or lists it as a plist string.
        assertTrue("\"--background\"" in Autostart.entry.readText() || "<string>--background</string>" in Autostart.entry.readText())
        Autostart.set(false)
        assertFalse(Autostart.isEnabled())
    }
}
