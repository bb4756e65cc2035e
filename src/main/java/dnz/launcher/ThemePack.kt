package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO

// A .zip pack with a theme.json and images; installed into its own folder.
object ThemePack {
    // On disk it's plain files (theme.json + images/).
    val dir = File(GameLauncher.root, "theme")

    /**
     * 4 MiB. It caps both the uploaded bytes and the running total of the entries that are kept.
     */
    internal const val MAX_FILE = 4_194_304   // whole pack
    private const val MAX_PICTURE = 1_000_000 // any single picture file
    private const val MAX_SIDE = 2048        // biggest accepted picture side

    private val backgroundState = mutableStateOf<ImageBitmap?>(null)
    val background: ImageBitmap? by backgroundState

    // Install from a .zip or from a bare theme.json. We read the zip's contents straight
    // into memory and pick out only what we need: the theme.json and picture files under
    // images/ with plain names. Every other entry is skipped.
    // Returns the theme's launcher colours so the caller can switch to them, or null.
    fun install(bytes: ByteArray): ThemeColors? {
        require(bytes.size <= MAX_FILE) { "theme too big" }

        // Read the pack into memory first, so the disk is only ever written once the
        // whole thing has checked out.
        val files = mutableMapOf<String, ByteArray>()
        // Only the "PK" signature marks a zip. Any other input is treated as a bare theme.json.
        val isZip = bytes.size > 4 && bytes[0].toInt() == 0x50 && bytes[1].toInt() == 0x4B
        if (isZip) {
            ZipInputStream(bytes.inputStream()).use { zip ->
                var total = 0L
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name.replace('\\', '/')
                    val isTheme = name == "theme.json"
                    // The pattern allows no slashes and no parent segments, so a picture name
                    // always stays directly inside images/.
                    val isPicture = name.matches(Regex("""^images/[A-Za-z0-9_.-]{1,64}\.(png|jpg|jpeg)$""", RegexOption.IGNORE_CASE))
                    if (entry.isDirectory || !(isTheme || isPicture)) continue
                    // Entry sizes aren't trusted. Reading one byte past the limit lets the next
                    // check tell an oversize entry from one exactly at the limit. theme.json is
                    // held to the same cap.
                    val data = zip.readNBytes(MAX_PICTURE + 1) // stop a huge file
                    require(data.size <= MAX_PICTURE) { "picture too big: $name" }
                    total += data.size
                    require(total <= MAX_FILE) { "theme too big" }
                    // A picture must actually decode and not be too large.
                    if (!isTheme) {
                        // ImageIO has no reader for formats it can't decode, so a file renamed to
                        // .png is rejected here. The sides are read from the header first, so a tiny
                        // file claiming a huge picture is refused before any pixels are allocated.
                        ImageIO.createImageInputStream(data.inputStream()).use { input ->
                            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: error("not a picture: $name")
                            reader.input = input
                            require(reader.getWidth(0) <= MAX_SIDE && reader.getHeight(0) <= MAX_SIDE) { "picture too large: $name" }
                            reader.read(0)
                        }
                    }
                    // A repeated entry name replaces the earlier data, though both sizes still
                    // count toward the total. Pictures go under images/ whatever the folder's case.
                    files[if (isTheme) name else "images/" + name.substringAfter('/')] = data
                }
            }
        } else {
            files["theme.json"] = bytes // a bare theme.json
        }

        val raw = files["theme.json"] ?: error("no theme.json")
        // This throws if the JSON isn't an object, before anything on disk has been touched.
        val incoming = JsonParser.parseString(String(raw)).asJsonObject
        // Without the dnzTheme marker, wrap its bare colours into a launcher section.
        val manifest = if (incoming.has("dnzTheme")) incoming else JsonObject().apply {
            // A wrapped bare theme is always stamped as version 2.
            addProperty("dnzTheme", 2)
            addProperty("name", incoming.get("name")?.asString ?: "Theme")
            incoming.get("colors")?.let { add("launcher", it) }
        }
        // Store the normalised manifest (v2 if it was a bare wrap).
        files["theme.json"] = GsonBuilder().setPrettyPrinting().create().toJson(manifest).toByteArray()

        // Everything checked out – now replace the old pack and write the fresh one.
        dir.deleteRecursively()
        // Created up front so images/ exists even when the pack has no pictures.
        File(dir, "images").mkdirs()
        files.forEach { (name, data) -> File(dir, name).writeBytes(data) }
        load()
        return launcherColors(manifest)
    }

    fun clear() {
        dir.deleteRecursively()
        backgroundState.value = null
    }

    // (Re)load the background image from the installed pack.
    fun load() {
        // Any failure, such as a missing file, bad JSON or a path outside images/, leaves no
        // background.
        backgroundState.value = runCatching {
            val manifest = JsonParser.parseString(File(dir, "theme.json").readText()).asJsonObject
            val bg = manifest.getAsJsonObject("launcher")?.get("backgroundImage")?.asString ?: return@runCatching null
            val imagesDir = File(dir, "images").canonicalPath
            val file = File(dir, bg).canonicalFile
            // The separator is appended so a sibling such as "images2/x.png" doesn't pass the
            // prefix test.
            check(file.path.startsWith(imagesDir + File.separator)) // stay inside images/
            ImageIO.read(file)?.toComposeImageBitmap()
        }.getOrNull()
    }

    // The launcher colours inside a theme.json, rebuilt as a name + colors object so the
    // caller can hand them to ThemeColors.fromJson. Returns null if there's no launcher
    // section.
    private fun launcherColors(root: JsonObject): ThemeColors? {
        val launcher = root.getAsJsonObject("launcher") ?: return null
        return ThemeColors.fromJson(
            JsonObject().apply {
                addProperty("name", root.get("name")?.asString ?: "Theme")
                add("colors", launcher)
            }.toString()
        )
    }
}
