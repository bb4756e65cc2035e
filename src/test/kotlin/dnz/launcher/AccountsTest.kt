/*
 * Tests sign-in, account switching and skins through MicrosoftAuth, Accounts and SkinSearch.
 * signIn runs the device-code flow and posts the approve or refuse form to the verification URI
 * itself; the player name picks the outcome. The tests check four things. A sign-in is saved and
 * can be restored, and each refusal carries its own text key. Switching the official launcher's
 * active account is refused while a minecraft-launcher process runs. Skins can be found, worn and
 * loaded from PNG files of skin size.
 */
package dnz.launcher

import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AccountsTest {
    /** Device code, then the stand-in page approves (or refuses) it for [player], then the chain. */
    private fun signIn(player: String, action: String = "approve"): Account? = runBlocking {
        val login = MicrosoftAuth.begin()
        // The form carries the user code from begin, the player name and the action, as
        // URL-encoded fields.
        val form = "code=${login.userCode}&player=$player&action=$action"
        // The response body is discarded; only the approval posted here matters before finish
        // completes the sign-in.
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(login.verificationUri)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        MicrosoftAuth.finish(login)
    }

    /**
     * Writes a blank ARGB PNG of the given size to a temp file, used to check which image sizes
     * fromFile accepts.
     */
    private fun png(w: Int, h: Int): File = File.createTempFile("skin", ".png").also {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", it)
    }

    @Test
    fun signInSavesAndRestores() {
        val acc = signIn("DnzTester")!!
        assertEquals("DnzTester", acc.name)
        assertTrue(acc.accessToken.isNotEmpty())
        // hasSaved and idToken confirm that the sign-in was stored, which the switchTo call below
        // relies on.
        assertTrue(MicrosoftAuth.hasSaved)
        assertNotNull(MicrosoftAuth.idToken())
        // switchTo signs in again from the saved (encrypted) refresh token
        assertEquals(acc.uuid, MicrosoftAuth.switchTo(acc.uuid)?.uuid)
    }

    @Test
    fun refusedSignInsNameTheReason() {
        // Each player name maps to the error key its refusal must carry; the third argument of
        // assertEquals names the player in the failure message.
        mapOf("NoXbox" to "ms.err.no_xbox", "YoungOne" to "ms.err.child", "NoGame" to "ms.err.no_minecraft").forEach { (player, key) ->
            assertEquals(key, assertThrows(MicrosoftAuth.Failed::class.java) { signIn(player) }.key, player)
        }
        // An approval refused for an otherwise valid player must give the generic key.
        assertEquals("ms.err.other", assertThrows(MicrosoftAuth.Failed::class.java) { signIn("DnzTester", "refuse") }.key)
    }

    @Test
    fun officialSwitchChangesTheActiveAccount() {
        val file = File(GameLauncher.officialDir, "launcher_accounts.json")
        file.parentFile.mkdirs()
        // Copies a fixture with two accounts over the official launcher's accounts file, so the
        // test starts from a known list.
        File("stubs/data/official/launcher_accounts.json").copyTo(file, overwrite = true)
        val before = Accounts.readOfficial()
        assertEquals(listOf("DnzTester", "AlexSlim"), before.accounts.map { it.name })
        val alex = before.accounts[1]
        // With sh -c, the argument after the script becomes $0, so the process's command line
        // contains minecraft-launcher while it sleeps. The first switch below must then be
        // refused.
        val running = ProcessBuilder("sh", "-c", "sleep 30; true", "minecraft-launcher").start()
        try {
            assertFalse(Accounts.switchOfficial(alex))
        } finally {
            // The process is destroyed and awaited before the second switch, which must then
            // succeed.
            running.destroy(); running.waitFor()
        }
        assertTrue(Accounts.switchOfficial(alex))
        // After the switch, the file names alex as the active account and contains
        // mojangClientToken.
        assertEquals(alex.localId, Accounts.readOfficial().activeLocalId)
        assertTrue("mojangClientToken" in file.readText())
    }

    @Test
    fun findAndWearSkins() = runBlocking {
        assertNull(SkinSearch.find("NobodyHere"))
        val found = SkinSearch.find("dnztester")!!
        val acc = signIn("OldTimer")!!
        // The found skin is worn with slim set. Finding the player again must give back a slim
        // skin with identical PNG bytes.
        SkinSearch.apply(acc, found.withSlim(true))
        val worn = SkinSearch.find("OldTimer")!!
        assertTrue(worn.skin.slim)
        assertArrayEquals(found.png, worn.png)
        // A 64×32 file is read as a legacy, non-slim skin.
        SkinSearch.apply(acc, SkinSearch.fromFile(png(64, 32))!!)
        val fromFile = SkinSearch.find("OldTimer")!!.skin
        assertTrue(fromFile.legacy && !fromFile.slim)
    }

    @Test
    fun skinFilesMustBeSkinSized() {
        // A 100×100 image is rejected, while 64×64 is accepted.
        assertNull(SkinSearch.fromFile(png(100, 100)))
        assertNotNull(SkinSearch.fromFile(png(64, 64)))
    }
}
