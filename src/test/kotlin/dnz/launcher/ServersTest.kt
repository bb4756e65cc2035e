/*
 * Checks the saved-server list in each instance's servers.dat, pinging a local game server, and
 * the colouring of server messages. Adding and removing go through Servers, which reads and
 * rewrites the binary file the game itself keeps. Entries the launcher does not show must survive
 * a round trip unchanged. Joining depends on launch mode: Official leaves the address in a request
 * file in the instance folder, while Direct passes it as a launch argument and removes that file.
 */
package dnz.launcher

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.DataOutputStream
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServersTest {
    @Test
    fun addAndRemoveGoThroughServersDatKeepingTheGamesEntries() {
        val profile = Profile("Servers test", "1.21.11")
        val dat = File(GameLauncher.instanceDir(profile), "servers.dat")
        dat.parentFile.mkdirs()
        // As the game writes it: an entry with a tag the launcher does not know, and a hidden one.
        DataOutputStream(dat.outputStream()).use { o ->
            o.writeByte(10); o.writeUTF("")
            // The list holds two entries: "Old", with an extra acceptTextures tag, and an unnamed
            // quick.invalid entry flagged hidden.
            o.writeByte(9); o.writeUTF("servers"); o.writeByte(10); o.writeInt(2)
            o.writeByte(8); o.writeUTF("name"); o.writeUTF("Old"); o.writeByte(8); o.writeUTF("ip"); o.writeUTF("old.invalid")
            o.writeByte(1); o.writeUTF("acceptTextures"); o.writeByte(1); o.writeByte(0)
            o.writeByte(8); o.writeUTF("ip"); o.writeUTF("quick.invalid"); o.writeByte(1); o.writeUTF("hidden"); o.writeByte(1)
            o.writeByte(0)
            o.writeByte(0)
        }
        // Kept to prove that adding and then removing restores the file byte for byte, including
        // the extra tag and the hidden entry.
        val before = dat.readBytes()
        val state = LauncherState().apply { profiles.add(profile); selectedProfile = profiles.lastIndex }
        val sv = state.servers
        sv.newName = "Dead"
        // The name comes from sv.newName. The address uses the .invalid domain, which cannot
        // resolve, so its recorded status is a failure.
        runBlocking { addServerCardAction(state, sv, profile, "dead.invalid") }
        // The hidden entry is not listed. The game's entry comes first and the added one follows.
        assertEquals(listOf(SavedServer("Old", "old.invalid", null), SavedServer("Dead", "dead.invalid", null)), sv.servers)
        assertEquals(state.t("servers.added").replace("%s", "Dead"), state.toast)
        assertTrue(sv.status.getValue("dead.invalid").isFailure)
        runBlocking { removeServerAction(state, profile, sv.servers[1]) }
        assertEquals(1, sv.servers.size)
        // The file matches its original bytes, so nothing the game wrote was lost.
        assertArrayEquals(before, dat.readBytes())
        // The game writes an emptied list with element type 0.
        DataOutputStream(dat.outputStream()).use { it.writeByte(10); it.writeUTF(""); it.writeByte(9); it.writeUTF("servers"); it.writeByte(0); it.writeInt(0); it.writeByte(0) }
        // Adding must also work on a list the game wrote as empty.
        Servers.add(profile, "New", "new.invalid")
        assertEquals(listOf(SavedServer("New", "new.invalid", null)), Servers.list(profile))
    }

    @Test
    fun joinWaitsInTheInstanceFolderForOfficialAndGoesIntoADirectStart() = runBlocking {
        val state = LauncherState().apply {
            profiles.add(Profile("Join test", "26.3", folder = "join-test"))
            selectedProfile = profiles.lastIndex
        }
        val profile = state.profiles.last()
        val request = File(GameLauncher.instanceDir(profile), "dnz-join.txt")
        try {
            // Joining is allowed while this profile's game is not running.
            assertTrue(joinServerOk(profile, SavedServer("Local", "localhost:25565", null)))
            play(state) // Official, the default: the game's DNZ Client joins from its main menu
            assertEquals(state.t("official.done").replace("%s", profile.name), state.toast)
            // Official mode writes the bare address into the request file for the game to pick up.
            assertEquals("localhost:25565", request.readText())
            state.launchMode = LaunchMode.Direct
            state.account = Account("Tester", "00000000-0000-0000-0000-000000000001", "", offline = true)
            play(state)
            // A direct start removes the request file and turns the address into a launch argument
            // instead.
            assertFalse(request.exists())
            val log = File(GameLauncher.instanceDir(profile), "dnz-launcher.log")
            // Polls up to about ten seconds for the launcher to log the game's arguments.
            repeat(100) { if ("Arguments:" !in log.readText()) Thread.sleep(100) }
            assertTrue("--quickPlayMultiplayer localhost:25565" in log.readText(), log.readText())
            // Once the game is open, joining is refused.
            assertFalse(joinServerOk(profile, SavedServer("Local", "localhost:25565", null))) // the game is open
        } finally {
            ProcessHandle.current().descendants().forEach { it.destroy() }
        }
    }

    @Test
    fun pingReadsMotdPlayersVersionAndIcon() {
        // Binding port 0 gets a free port from the OS. The socket is closed again so the server
        // can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // Needs python3 on the PATH. Errors are merged into standard output so the first line can
        // be read below.
        val server = ProcessBuilder("python3", "stubs/gameserver.py", "--port", "$port", "--online", "3", "--max", "20")
            .redirectErrorStream(true).start()
        try {
            // Blocks until the server prints its first line, so the ping does not run before the
            // server listens.
            server.inputStream.bufferedReader().readLine() // listening
            val s = Servers.ping("localhost:$port")
            assertEquals("DNZ Test", s.motd.text)
            // The first character carries the message's colour as an ARGB value.
            assertEquals(Color(0xFF55FF55), colorAt(s.motd, 0))
            assertEquals(listOf(3, 20), listOf(s.online, s.max))
            assertEquals("1.21.11", s.version)
            assertNotNull(s.icon)
        } finally {
            server.destroy()
        }
    }

    @Test
    fun motdColoursFromChatJsonAndSectionCodes() {
        // A child with no colour inherits its parent's gold, and a plain string child is read for
        // § codes. Tracing it: A and B are gold, C is #123456, D takes §9, and §r returns E to the
        // inherited gold.
        val json = """{"text":"A","color":"gold","extra":[{"text":"B"},{"text":"C","color":"#123456"},"§9D§rE"]}"""
        val m = Servers.motd(JsonParser.parseString(json))
        assertEquals("ABCDE", m.text)
        assertEquals(
            listOf(Color(0xFFFFAA00), Color(0xFFFFAA00), Color(0xFF123456), Color(0xFF5555FF), Color(0xFFFFAA00)),
            m.text.indices.map { colorAt(m, it) },
        )
        // In a plain string, x comes before any code and has no colour. §c colours R and B, since
        // §l adds bold without clearing the colour, and §r leaves N without a colour span.
        val legacy = Servers.motd(JsonPrimitive("x§cR§lB§rN"))
        assertEquals("xRBN", legacy.text)
        assertEquals(listOf(null, Color(0xFFFF5555), Color(0xFFFF5555), null), legacy.text.indices.map { colorAt(legacy, it) })
    }

    /**
     * Takes the colour of the first span style covering index i, or null when no span does.
     */
    private fun colorAt(s: AnnotatedString, i: Int) = s.spanStyles.firstOrNull { i >= it.start && i < it.end }?.item?.color
}
