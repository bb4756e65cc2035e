/*
 * Exercises installing mods, resource packs and modpacks end to end. Each test builds a profile
 * whose instance folder is wiped first, installs through Library or Modpacks, and then checks the
 * jar names in the mods folder, the returned titles and dependencies, or the exact failure
 * message. Refusals are compared by message text, so changing a Strings key or its wording breaks
 * these tests. All tests share the launcher's data root, so each one uses its own folder name.
 */
package dnz.launcher

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Mods, resource packs and modpacks against the stand-in Modrinth and CurseForge (stubs/data/mods). */
class ModsTest {
    /**
     * Deleting the instance folder first means each test starts with an empty mods folder, even if
     * an earlier run left files behind. The same string fills the first argument and the folder.
     */
    private fun profile(folder: String) = Profile(folder, "26.3", folder = folder).also { GameLauncher.instanceDir(it).deleteRecursively() }
    /**
     * The assertions compare these names as ordered lists, so they depend on the order that
     * jarFiles returns.
     */
    private fun names(p: Profile) = Library.jarFiles(Library.modsDir(p)).map { it.name }

    @Test
    fun installsModWithItsRequiredDependency() = runBlocking {
        val p = profile("mods-deps")
        // With null as the version, installNow picks one itself. The result carries the project
        // title and the titles of the dependencies it installed.
        val r = Library.installNow(p, "TrlMap01", null) {}
        assertEquals("Trail Map", r.title)
        assertEquals(listOf("Core Hooks"), r.deps)
        // The dependency's jar lands in the same mods folder, next to the requested mod's jar.
        assertEquals(listOf("core-hooks-1.4.0.jar", "trail-map-1.1.0.jar"), names(p))
        // A dependency the profile already has is not installed again.
        assertEquals(emptyList<String>(), Library.installNow(p, "CozyFrn1", null) {}.deps)
    }

    @Test
    fun refusesUntrustedHostBadNameAndBlockedAuthor() {
        val p = profile("mods-refused")
        // Builds a version with a single file, so the cases below differ only in that file's url
        // and name.
        fun version(url: String, name: String) = Modrinth.Version(
            "x", "SwRndr01", "x", "1", "release", "", 0, listOf(Modrinth.VersionFile(url, name, null, 0, true)), emptyList(),
        )
        // Returns the message of the IllegalStateException that installNow must throw. runBlocking
        // sits inside the lambda because assertThrows takes a plain block.
        fun failure(id: String, v: Modrinth.Version?) =
            assertThrows<IllegalStateException> { runBlocking { Library.installNow(p, id, v) {} } }.message
        // A host outside the allowed ones is refused even when the file name is plain.
        assertEquals(Strings.current("lib.untrusted"), failure("SwRndr01", version("https://files.evil.example/a.jar", "a.jar")))
        // The same host that passes the host check still fails when the file name climbs out of
        // the folder with ../.
        assertEquals(Strings.current("lib.bad_name"), failure("SwRndr01", version("https://cdn.modrinth.com/data/a.jar", "../a.jar")))
        // The cf: prefix routes the id to CurseForge, and this refusal fills %s in the blocked
        // message.
        assertEquals(Strings.current("lib.cf_blocked").replace("%s", "Sealed Maps"), failure("cf:238224", null))
        // A CurseForge resource pack is found among packs, and is no modpack.
        assertFalse(CurseForge.search("pastel", "26.3", Modrinth.Sort.Downloads, 0, packs = true).hits.single().modpack)
        // None of the three refusals left a jar behind.
        assertEquals(emptyList<String>(), names(p))
    }

    @Test
    fun scanReadsTurnedOffFilesAndOffersNoBetaOverARelease() = runBlocking {
        val p = profile("mods-scan")
        // The last offered version is older than the default 1.1.0, which is why the scan below
        // offers an update to 1.1.0.
        Library.installNow(p, "TrlMap01", Modrinth.versions("TrlMap01", "26.3").last()) {}
        Library.installNow(p, "SwRndr01", null) {}
        val dir = Library.modsDir(p)
        // A .disabled suffix turns a mod off on disk. The scan must still read the file and report
        // it as not enabled.
        File(dir, "core-hooks-1.4.0.jar").renameTo(File(dir, "core-hooks-1.4.0.jar.disabled"))
        // Keying by title makes the checks independent of scan order.
        val mods = scanInstalled(p, true).associateBy { it.title }
        assertFalse(mods.getValue("Core Hooks").enabled)
        // The project id is still found for the renamed file.
        assertEquals("CrHooks1", mods.getValue("Core Hooks").projectId)
        assertEquals("1.1.0", mods.getValue("Trail Map").update?.number)
        // Its newest is a beta; the release installed stays without an offer.
        assertEquals("2.0.0", mods.getValue("Swift Render").versionNumber)
        assertNull(mods.getValue("Swift Render").update)
    }

    @Test
    fun installsModpackAsNewProfile() {
        // With "Cozy Valley" passed in the last list, the new profile's folder has to differ from
        // that name.
        val r = Modpacks.install("CozyPack", "Cozy Valley", LibraryState.packVersions, listOf("Cozy Valley")) {}
        val dir = GameLauncher.instanceDir(r.profile)
        assertEquals("26.3", r.profile.version)
        assertTrue(r.profile.folder != "Cozy Valley")
        // Three of the pack's files were written and one was left out.
        assertEquals(3, r.files)
        assertEquals(1, r.skipped)
        assertEquals(listOf("core-hooks-1.4.0.jar", "cozy-furniture-3.0.0.jar", "trail-map-1.1.0.jar"), names(r.profile))
        // A config file from the pack is written into the instance folder byte for byte, trailing
        // newline included.
        assertEquals("{\"sofas\": true}\n", File(dir, "config/cozy-furniture.json").readText())
    }

    @Test
    fun modpackFilesStayInsideTheFolderAndComeFromAllowedHosts() {
        // This pack names a file path that climbs out with ../. install must throw before writing
        // it, and the next line checks that nothing appeared one level up.
        val unsafe = assertThrows<IllegalArgumentException> { Modpacks.install("EscapePk", "Escape Pack", LibraryState.packVersions, emptyList()) {} }
        assertEquals("Unsafe path in modpack: ../escaped.jar", unsafe.message)
        assertFalse(File(GameLauncher.root, "instances/escaped.jar").exists())
        // A file from a host that is not allowed fails with IllegalStateException, unlike the path
        // check, which throws IllegalArgumentException.
        val host = assertThrows<IllegalStateException> { Modpacks.install("ShadyPk1", "Shady Pack", LibraryState.packVersions, emptyList()) {} }
        assertTrue(host.message!!.contains("not allowed"))
    }
}
