/*
 * Drives the game start path. One test runs a full direct play, and the others check the pieces
 * play is built from: library rule matching, argument templating, merging a loader's version file
 * into its parent, and checksum-checked downloads. play takes a LauncherState, reports through its
 * dialog and toast fields, and can leave a game process running. For that reason, tests that start
 * the game end by destroying every child process of the JVM.
 */
package dnz.launcher

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlayTest {
    private fun obj(s: String) = JsonParser.parseString(s).asJsonObject

    @Test
    fun directPlayInstallsAndStartsTheGame() = runBlocking {
        // Direct mode with an offline account lets play start the game itself without a sign-in.
        // The profile is appended and selected so that play works on it.
        val state = LauncherState().apply {
            launchMode = LaunchMode.Direct
            account = Account("Tester", "00000000-0000-0000-0000-000000000001", "", offline = true)
            profiles.add(Profile("Play test", "26.3", folder = "play-test"))
            selectedProfile = profiles.lastIndex
        }
        val profile = state.profiles.last()
        try {
            play(state)
            // No dialog means play met no error or question along the way.
            assertNull(state.dialog)
            assertTrue(state.gameRunning && GameLauncher.isRunning(profile))
            val log = File(GameLauncher.instanceDir(profile), "dnz-launcher.log")
            // Polls the game's log up to 100 times, 100 ms apart (about ten seconds). Sleeping
            // stops as soon as a line containing /ERROR] is present, and the checks below read
            // whatever was written by then.
            repeat(100) { if ("/ERROR]" !in log.readText()) Thread.sleep(100) }
            val text = log.readText()
            // Passing the log text as the failure message prints the whole log if any of the three
            // lines is missing.
            assertTrue("Loading Minecraft with Fabric Loader" in text && "dnz-client 1.18.0" in text && "Setting user: Tester" in text, text)
            // bundledFiles maps file names in the mods folder to a flag. The bundled client jar
            // must appear with true.
            assertEquals(true, GameLauncher.bundledFiles(File(GameLauncher.instanceDir(profile), "mods"))["dnz-client-1.18.0.jar"])
            // A second play while the game runs only sets the already_running toast.
            play(state)
            assertEquals(state.t("already_running"), state.toast)
        } finally {
            // Ends every process started by this JVM, including the game, whether or not the
            // checks passed.
            ProcessHandle.current().descendants().forEach { it.destroy() }
        }
    }

    @Test
    fun libraryRules() {
        val os = GameLauncher.osName
        fun rules(s: String) = JsonParser.parseString(s).asJsonArray
        // No rules at all means no restriction.
        assertTrue(GameLauncher.allowed(null))
        // Later rules override earlier ones: the general allow is undone by a disallow that
        // matches this OS.
        assertFalse(GameLauncher.allowed(rules("""[{"action":"allow"},{"action":"disallow","os":{"name":"$os"}}]""")))
        assertTrue(GameLauncher.allowed(rules("""[{"action":"allow","os":{"name":"$os"}}]""")))
        // An allow bound to another OS leaves nothing allowed, because without a matching allow
        // the result is false.
        assertFalse(GameLauncher.allowed(rules("""[{"action":"allow","os":{"name":"beos"}}]""")))
        val demo = rules("""[{"action":"allow","features":{"is_demo_user":true}}]""")
        assertFalse(GameLauncher.allowed(demo))
        // A feature rule matches only when the given map sets that feature to true.
        assertTrue(GameLauncher.allowed(demo, mapOf("is_demo_user" to true)))
    }

    @Test
    fun argumentTemplates() {
        val vars = mapOf("auth_player_name" to "Steve", "quickPlayMultiplayer" to "localhost:25565", "classpath" to "a.jar")
        val new = obj("""{"arguments":{"game":["--username","${'$'}{auth_player_name}","--xuid","${'$'}{auth_xuid}",
            {"rules":[{"action":"allow","features":{"is_quick_play_multiplayer":true}}],"value":["--quickPlayMultiplayer","${'$'}{quickPlayMultiplayer}"]}],
            "jvm":["-cp","${'$'}{classpath}"]}}""")
        // auth_xuid has no entry in vars, so it stays as the literal placeholder. The rule-guarded
        // entry is dropped because its feature is absent.
        assertEquals(listOf("--username", "Steve", "--xuid", "\${auth_xuid}"), GameLauncher.arguments(new, "game", vars, emptyMap()))
        // With the feature on, the entry's value array is appended in order.
        assertEquals(listOf("--username", "Steve", "--xuid", "\${auth_xuid}", "--quickPlayMultiplayer", "localhost:25565"),
            GameLauncher.arguments(new, "game", vars, mapOf("is_quick_play_multiplayer" to true)))
        // The old format keeps game arguments as one space-separated string, which is split and
        // filled in the same way.
        val old = obj("""{"minecraftArguments":"--username ${'$'}{auth_player_name} --tweakClass X"}""")
        assertEquals(listOf("--username", "Steve", "--tweakClass", "X"), GameLauncher.arguments(old, "game", vars, emptyMap()))
        // For the old format the jvm list is produced by the launcher. The library path
        // placeholder stays unfilled because vars has no natives_directory, and -cp is then
        // followed by the classpath.
        assertEquals(listOf("-Djava.library.path=\${natives_directory}", "-cp", "a.jar"), GameLauncher.arguments(old, "jvm", vars, emptyMap()))
    }

    @Test
    fun fabricMerge() {
        val vanilla = obj("""{"id":"26.3","mainClass":"net.minecraft.client.main.Main","assetIndex":{"id":"30"},
            "libraries":[{"name":"org.ow2.asm:asm:9.6"},{"name":"com.google.code.gson:gson:2.10.1"}],
            "arguments":{"game":["--username"],"jvm":["-cp"]}}""")
        val fabric = obj("""{"id":"fabric-loader-0.17.2-26.3","inheritsFrom":"26.3","mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient",
            "libraries":[{"name":"org.ow2.asm:asm:9.8"},{"name":"net.fabricmc:fabric-loader:0.17.2"}],
            "arguments":{"game":[],"jvm":["-DFabricMcEmu= net.minecraft.client.main.Main "]}}""")
        // The child's fields take priority, and fields only the parent has are kept.
        val m = GameLauncher.merge(vanilla, fabric)
        assertEquals("fabric-loader-0.17.2-26.3", m["id"].asString)
        assertEquals("net.fabricmc.loader.impl.launch.knot.KnotClient", m["mainClass"].asString)
        assertFalse(m.has("inheritsFrom"))
        assertEquals("30", m.getAsJsonObject("assetIndex")["id"].asString)
        // Libraries match by group and artifact, and the child's version wins, so asm 9.6 gives
        // way to 9.8. The parent's remaining entries come first, then the child's.
        assertEquals(listOf("com.google.code.gson:gson:2.10.1", "org.ow2.asm:asm:9.8", "net.fabricmc:fabric-loader:0.17.2"),
            m.getAsJsonArray("libraries").map { (it as JsonObject)["name"].asString })
        // jvm arguments are concatenated: one from the parent plus one from the child gives 2.
        assertEquals(2, m.getAsJsonObject("arguments").getAsJsonArray("jvm").size())
        assertEquals(1, vanilla.getAsJsonObject("arguments").getAsJsonArray("jvm").size()) // the parent is left as it was
    }

    @Test
    fun checksumMismatch() = runBlocking {
        // Takes the first version entry from the live manifest, so this test needs network access
        // and uses the url and sha1 given there.
        val entry = Net.json("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json").asJsonObject
            .getAsJsonArray("versions")[0].asJsonObject
        val url = entry["url"].asString
        // Deleted first so the failing download starts without an existing file.
        val file = File(GameLauncher.root, "checksum-test/version.json").apply { delete() }
        // Forty zeros do not match the downloaded file's SHA-1, so the job must throw.
        val e = assertThrows<IOException> {
            runBlocking { coroutineScope { parallelDownloadJobs(listOf(Triple(url, file, "0".repeat(40))), { _, _ -> }, "", 0f, 1f) } }
        }
        assertTrue(e.message!!.startsWith("Checksum mismatch"))
        // A download that fails its checksum is not left on disk.
        assertFalse(file.exists())
        // A damaged file with the right name must be fetched again, because its hash differs from
        // the expected one.
        file.writeText("damaged")
        coroutineScope { parallelDownloadJobs(listOf(Triple(url, file, entry["sha1"].asString)), { _, _ -> }, "", 0f, 1f) }
        assertEquals(entry["sha1"].asString, Net.sha1(file))
    }
}
