package dnz.launcher

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProfilesTest {
    @Test
    fun duplicateCopiesAllButWorldsAndDeleteKeepsTheSelection() {
        val state = LauncherState()
        val p = Profile("Dup", "1.12.2", folder = Profiles.freeFolder("Dup", emptyList()), loader = "Forge")
        state.profiles.add(p)
        val dir = GameLauncher.instanceDir(p)
        File(dir, "mods").mkdirs(); File(dir, "mods/a.jar").writeText("a"); File(dir, "saves/World").mkdirs()
        runBlocking { duplicateProfile(state, p) }
        val copy = state.profiles.last()
        val copyDir = GameLauncher.instanceDir(copy)
        assertEquals("Dup ${state.t("profiles.copy_suffix")}", copy.name)
        assertTrue(File(copyDir, "mods/a.jar").isFile)
        assertFalse(File(copyDir, "saves").exists())

        state.selectedProfile = state.profiles.lastIndex - 1
        runBlocking { deleteProfile(state, state.profiles.lastIndex, mutableStateOf(true)) }
        // Headless there is no trash: the profile leaves the list, its files stay.
        assertEquals(state.t("profiles.trash_failed").replace("%s", copy.name), state.toast)
        assertTrue(copyDir.exists())
        while (state.profiles.size > 1) runBlocking { deleteProfile(state, 0, mutableStateOf(false)) }
        assertEquals(listOf(p), state.profiles.toList())
        assertEquals(0, state.selectedProfile)
        assertTrue(dir.exists())

        askDelete(state, 0)
        assertEquals(state.t("profiles.last"), state.dialog?.second)
        assertNull(state.deletingProfile)
        dir.deleteRecursively(); copyDir.deleteRecursively()
    }

    @Test
    fun freeFolderSkipsTakenNamesAndFoldersOnDisk() {
        val onDisk = GameLauncher.instanceDir(Profile("Free 2", "")).apply { mkdirs() }
        assertEquals("Free 3", Profiles.freeFolder("Free", listOf("free")))
        assertEquals("a_b", Profiles.freeFolder("a/b", emptyList()))
        onDisk.delete()
    }
}
