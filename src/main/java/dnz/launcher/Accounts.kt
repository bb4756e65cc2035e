package dnz.launcher

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.util.Base64
import javax.imageio.ImageIO

/** The official launcher's accounts (its launcher_accounts.json) and players' skins. */
object Accounts {
    class Official(val accounts: List<McAccount>, val activeLocalId: String?)

    private val file get() = File(GameLauncher.officialDir, "launcher_accounts.json")

    fun readOfficial(): Official = runCatching {
        val root = GameLauncher.readJson(file)
        val list = root["accounts"].asJsonObject.entrySet().mapNotNull { (id, a) ->
            val p = a.asJsonObject["minecraftProfile"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            McAccount(p["name"].asString, p["id"].asString, id, a.asJsonObject["username"]?.asString)
        }
        Official(list, root["activeAccountLocalId"]?.asString)
    }.getOrElse { Official(emptyList(), null) }

    /** Makes [target] the official launcher's active account; false while that launcher runs (it writes the old one back on exit). */
    fun switchOfficial(target: McAccount): Boolean {
        val running = ProcessHandle.allProcesses().anyMatch { p ->
            p.info().commandLine().orElse("").let { "minecraft-launcher" in it || "MinecraftLauncher" in it }
        }
        if (running) return false
        val root = GameLauncher.readJson(file)
        root.addProperty("activeAccountLocalId", target.localId)
        file.writeText(GsonBuilder().setPrettyPrinting().create().toJson(root))
        return true
    }

    /** The player's skin texture URL and whether it has slim arms; null when the player wears the default skin. */
    internal fun skinUrl(uuid: String): Pair<String, Boolean>? {
        val profile = Net.json("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid.replace("-", "")).asJsonObject
        val value = profile["properties"].asJsonArray.map { it.asJsonObject }.first { it["name"].asString == "textures" }["value"].asString
        val skin = JsonParser.parseString(String(Base64.getDecoder().decode(value))).asJsonObject["textures"]
            .asJsonObject["SKIN"]?.asJsonObject ?: return null
        return skin["url"].asString.replaceFirst("http://", "https://") to
            (skin["metadata"]?.asJsonObject?.get("model")?.asString == "slim")
    }

    fun skin(uuid: String): Pair<BufferedImage, Boolean>? = runCatching {
        skinUrl(uuid)?.let { (url, slim) -> ImageIO.read(URI(url).toURL()) to slim }
    }.getOrNull()
}
