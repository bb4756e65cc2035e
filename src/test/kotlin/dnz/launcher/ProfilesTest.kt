/*
 * Covers duplicating and deleting profiles against real instance folders, and picking free folder
 * names. Duplicating copies the instance folder without saves and appends a profile with a
 * suffixed name. Deleting moves the folder into the freedesktop trash under XDG_DATA_HOME, removes
 * the profile and keeps selectedProfile on a valid entry. The last remaining profile cannot be
 * deleted.
 */
package dnz.launcher

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.URLDecoder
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
        // freeFolder picks a folder that neither a listed name nor a directory on disk already
        // uses.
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

        // Selects the original before the copy is deleted.
        state.selectedProfile = state.profiles.lastIndex - 1
        // Emptying the trash first means the checks see only this deletion.
        val trash = File(System.getenv("XDG_DATA_HOME"), "Trash").apply { deleteRecursively() }
        runBlocking { deleteProfile(state, state.profiles.lastIndex, mutableStateOf(true)) }
        // Linux has no JDK trash: the folder goes into the freedesktop trash with its info file.
        assertEquals(state.t("profiles.deleted").replace("%s", copy.name), state.toast)
        assertFalse(copyDir.exists())
        assertTrue(File(trash, "files/${copyDir.name}/mods/a.jar").isFile)
        val info = File(trash, "info/${copyDir.name}.trashinfo").readLines()
        assertEquals("[Trash Info]", info[0])
        assertEquals(copyDir.absolutePath, URLDecoder.decode(info[1].removePrefix("Path="), Charsets.UTF_8))
        // The deletion date is written to the second with no time zone part.
        assertTrue(info[2].matches(Regex("DeletionDate=\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d")))
        // LauncherState starts with its own default profiles, so deleting index 0 until one
        // profile is left removes those and keeps p.
        while (state.profiles.size > 1) runBlocking { deleteProfile(state, 0, mutableStateOf(false)) }
        assertEquals(listOf(p), state.profiles.toList())
        assertEquals(0, state.selectedProfile)
        // Deleting other profiles leaves p's folder in place.
        assertTrue(dir.exists())

        // On the only profile, askDelete shows the profiles.last message and marks nothing for
        // deletion.
        askDelete(state, 0)
        assertEquals(state.t("profiles.last"), state.dialog?.second)
        assertNull(state.deletingProfile)
        dir.deleteRecursively(); copyDir.deleteRecursively()
    }

    @Test
    fun freeFolderSkipsTakenNamesAndFoldersOnDisk() {
        val onDisk = GameLauncher.instanceDir(Profile("Free 2", "")).apply { mkdirs() }
        // "Free" is taken through "free" regardless of case, and "Free 2" exists on disk, so the
        // first free name is "Free 3".
        assertEquals("Free 3", Profiles.freeFolder("Free", listOf("free")))
        // A slash in the name becomes an underscore in the folder name.
        assertEquals("a_b", Profiles.freeFolder("a/b", emptyList()))
        onDisk.delete()
    }
}
