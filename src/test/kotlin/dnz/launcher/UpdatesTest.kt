package dnz.launcher

import java.io.File
import java.util.jar.JarFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UpdatesTest {
    @Test
    fun checkDownloadsTheOfferedVersion() {
        // Run from class folders the version is unknown, so any offered version counts as newer.
        Updater.check()
        val jar = File(System.getProperty("user.home"), ".dnzlauncher/update.jar")
        val got = JarFile(jar).use { it.manifest.mainAttributes.getValue("Implementation-Version") }
        assertEquals(got, Updater.ready)
    }

    @Test
    fun changelogShowsReleasesAfterTheLastRunUpToThisOne() {
        fun range(from: String?, to: String) = Changelog.notes(Lang.EN, from, to).map { it.first }
        assertEquals(listOf("1.0.16", "1.0.15"), range("1.0.14", "1.0.16"))
        assertEquals(emptyList<String>(), range("1.0.16", "1.0.16"))
        // Parts compare as numbers: 1.0.9 is older than 1.0.13.
        assertEquals(listOf("1.0.13"), range("1.0.9", "1.0.13"))
    }
}
