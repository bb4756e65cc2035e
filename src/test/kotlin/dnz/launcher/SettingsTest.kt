/*
 * Checks that the launcher's choices are written to settings.json in the home directory and read
 * back by a new LauncherState, which reads that file when constructed. It also checks that an
 * unreadable file leaves the defaults in place.
 */
package dnz.launcher

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsTest {
    private val file = File(System.getProperty("user.home"), ".dnzlauncher/settings.json")

    @Test
    fun choicesSurviveARestart() {
        file.delete()
        val first = LauncherState()
        // With the file deleted, no settings were read.
        assertFalse(first.hadSettings)
        first.language = Lang.DE
        first.ramGb = 6f
        first.launchMode = LaunchMode.Direct
        first.profiles.add(Profile("Forge", "1.12.2", "note", folder = "forge-2", loader = "Forge", ramGb = 8))
        // Index 2 is the added profile, since LauncherState starts with two profiles.
        first.selectedProfile = 2
        first.setupDone = true
        first.lastVersion = "1.0.15"
        Settings.save(Settings.snapshot(first))

        val again = LauncherState()
        assertTrue(again.hadSettings)
        assertEquals(Lang.DE, again.language)
        // Loading also switches the global Strings language.
        assertEquals(Lang.DE, Strings.currentLang)
        assertEquals(6f, again.ramGb)
        assertEquals(LaunchMode.Direct, again.launchMode)
        assertEquals(first.profiles.toList(), again.profiles.toList())
        assertEquals(2, again.selectedProfile)
        assertTrue(again.setupDone)
        assertEquals("1.0.15", again.lastVersion)
        // The profile's own 8 GB takes priority over the global 6.
        assertEquals(8, again.ramFor(again.profiles[2]))
    }

    @Test
    fun aBrokenFileKeepsTheDefaults() {
        file.parentFile.mkdirs()
        file.writeText("{ not json")
        val state = LauncherState()
        // A file that exists but fails to parse still counts as present, while every value stays
        // at its default.
        assertTrue(state.hadSettings)
        assertEquals(2, state.profiles.size)
        assertFalse(state.setupDone)
    }
}
