/*
 * Builds a panel that finds a player's skin by name or reads one from a PNG file, previews it, and
 * offers to set it on the signed-in account, while SkinSearch does the network and file work.
 * SkinFinder itself holds only the typed name, a busy flag and a status message. The found skin
 * lives with the caller, which receives every change through onFound and hands it back as found.
 * Name search and the file picker both end in SkinSearch.load, which accepts only 64x64 or 64x32
 * PNG data. Applying is handed to applySkin together with the busy and message holders.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import java.awt.FileDialog
import java.awt.Frame
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * Oyuncu adıyla skin bulur, önizler ve istenirse hesabın skini yapar;
 * dosyadan skin yüklemeyi de destekler.
 */

@Composable
fun SkinFinder(
    state: LauncherState,
    found: FoundSkin?,
    onFound: (FoundSkin?) -> Unit,
    onApplied: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Kept as a holder as well as a delegated var, because the holder itself is passed to
    // applySkin on the apply click, which lets the callee write the same busy flag this UI reads.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Held as a holder for the same reason as busyState: applySkin receives it and can set the
    // message shown below the rows.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // The when is an expression over state.language, so it must cover every Lang value; adding a
    // language means adding a branch here and a fourth argument at every call.
    fun t(tr: String, en: String, de: String): String = when (state.language) {
        Lang.TR -> tr
        Lang.DE -> de
        Lang.EN -> en
    }

    fun search() {
        // Ignores Enter or clicks while a search or apply is in flight, and empty input.
        if (busy || name.isBlank()) return
        val clean = name.trim()
        // The input filter keeps any Unicode letter, so this ASCII-only check is still needed:
        // "Ömer" survives typing but is rejected here with a message.
        if (!clean.matches(Regex("[A-Za-z0-9_]{1,16}"))) {
            message = t("Geçersiz oyuncu adı", "Not a valid player name", "Kein gültiger Spielername")
            return
        }
        // Setting busy before the launch makes a second Enter or click return early while the
        // request runs, and swaps the button text for a spinner.
        busy = true; message = null
        scope.launch {
            // runCatching turns the IOException that find throws for unexpected HTTP codes, and
            // network errors, into a failure result.
            val res = runCatching { SkinSearch.find(name) }
            // Cleared before the result is examined, so both the success and failure paths leave
            // the button usable again.
            busy = false
            res.fold(
                onSuccess = { skin ->
                    if (skin == null) {
                        // A null result still reaches onFound below, so a previous preview is
                        // removed along with showing this message.
                        message = t("Bu isimde oyuncu yok", "No player with that name", "Kein Spieler mit diesem Namen")
                    }
                    onFound(skin)
                },
                onFailure = {
                    message = t("Bulunamadı, internetini kontrol et", "Couldn't search, check your internet", "Suche fehlgeschlagen, Internet prüfen")
                }
            )
        }
    }

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Arama kutusu
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Dnz.surface)
                .border(1.dp, Dnz.border, RoundedCornerShape(12.dp))
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = Dnz.muted)
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder sits in the same Box under the text field and shows only while
                // nothing is typed.
                if (name.isEmpty()) {
                    Text(
                        t("Oyuncu adıyla skin ara", "Search a skin by player name", "Skin nach Spielername suchen"),
                        color = Dnz.muted, fontSize = 13.sp,
                    )
                }
                BasicTextField(
                    value = name,
                    onValueChange = { v -> name = v.filter { it.isLetterOrDigit() || it == '_' }.take(16) },
                    singleLine = true,
                    textStyle = TextStyle(color = Dnz.text, fontSize = 13.sp),
                    cursorBrush = SolidColor(Dnz.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { ev ->
                        if (ev.key == Key.Enter && ev.type == KeyEventType.KeyDown) {
                            search()
                            true
                        } else false
                    },
                )
            }
            Box(
                Modifier
                    .height(36.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(Dnz.accent)
                    .dnzClickable { search() }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (busy) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Dnz.onAccent, strokeWidth = 2.dp)
                } else {
                    Text(
                        t("Ara", "Search", "Suchen"),
                        color = Dnz.onAccent,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Dosyadan skin yükleme
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Dnz.surface)
                .border(1.dp, Dnz.border, RoundedCornerShape(10.dp))
                .dnzClickable {
                    // A null owner Frame gives a dialog with no parent window; LOAD mode asks for
                    // an existing file.
                    val dialog = FileDialog(
                        null as Frame?,
                        t("Skin dosyası seç", "Choose a skin file", "Skin-Datei wählen"),
                        FileDialog.LOAD,
                    )
                    dialog.setFilenameFilter { _, n -> n.lowercase().endsWith(".png") }
                    dialog.file = "*.png"
                    // The AWT FileDialog is modal, so this call blocks until the user picks a file
                    // or cancels, and the lines below run afterwards.
                    dialog.isVisible = true
                    // Cancelling leaves files empty, and the click ends without touching the
                    // message or preview.
                    val picked = dialog.files.firstOrNull() ?: return@dnzClickable
                    // Read errors and files that fail the skin checks both become null and get the
                    // same "not a skin" message.
                    val skin = runCatching { SkinSearch.fromFile(picked) }.getOrNull()
                    if (skin == null) {
                        message = t(
                            "Bu bir Minecraft skini değil (64x64 PNG olmalı)",
                            "Not a Minecraft skin (must be a 64x64 PNG)",
                            "Kein Minecraft-Skin (64x64 PNG nötig)",
                        )
                    } else {
                        // Clears any earlier error so it does not sit under the new preview.
                        message = null
                        onFound(skin)
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Add, null, Modifier.size(16.dp), tint = Dnz.text)
            Spacer(Modifier.width(8.dp))
            Text(
                t("Dosyadan skin yükle", "Upload a skin file", "Skin-Datei hochladen"),
                color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // One message line serves search, file load and apply errors, shown under both input rows.
        message?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = Dnz.muted, fontSize = 12.sp)
        }
        if (found != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                t("Önizleme: ${found.name}", "Preview: ${found.name}", "Vorschau: ${found.name}"),
                color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // The arm-model choice appears only when the skin's PNG bytes are present.
            if (found.png != null) {
                Spacer(Modifier.height(8.dp))
                // Kol modeli seçimi
                Row(
                    Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .background(Dnz.surface)
                        .padding(3.dp)
                ) {
                    listOf(
                        false to t("Geniş kol (Steve)", "Wide arms (Steve)", "Breite Arme (Steve)"),
                        true to t("İnce kol (Alex)", "Slim arms (Alex)", "Schmale Arme (Alex)"),
                    ).forEach { (slim, label) ->
                        val on = found.skin.slim == slim
                        Text(
                            label,
                            Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (on) Dnz.accent else Color.Transparent)
                                .dnzClickable { onFound(found.withSlim(slim)) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (on) Dnz.onAccent else Dnz.muted,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier
                        .height(36.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Dnz.accent)
                        .dnzClickable {
                            val account = state.account
                            // The busy check comes first, so a click during a search or an earlier
                            // apply does nothing.
                            if (busy) return@dnzClickable
                            // Offline accounts and accounts without an access token get a sign-in
                            // message, and busy stays false.
                            if (account == null || account.offline || account.accessToken.isEmpty()) {
                                message = t(
                                    "Önce Microsoft hesabınla giriş yap",
                                    "Sign in with Microsoft first",
                                    "Melde dich zuerst mit Microsoft an",
                                )
                                return@dnzClickable
                            }
                            // This function does not reset busy after launching; from here on only
                            // applySkin, through busyState, holds the flag.
                            busy = true
                            scope.launch { applySkin(account, state, found, busyState, onFound, onApplied, messageState) }
                        }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        t("Skinim yap", "Use as my skin", "Als meinen Skin nutzen"),
                        color = Dnz.onAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Box(
                    Modifier
                        .height(36.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Dnz.surface)
                        .dnzClickable {
                            // Passing null drops the preview, which hides this button row, and the
                            // status text is cleared with it.
                            onFound(null)
                            message = null
                        }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        t("Kendi skinim", "My skin", "Mein Skin"),
                        color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** Finds players' skins and wears one on the signed-in account. */
object SkinSearch {
    /** The skin of the player called [name]; null when there is no such player (or it wears the default skin). */
    suspend fun find(name: String): FoundSkin? = withContext(Dispatchers.IO) {
        // The name goes into the URL path as given; search calls this only with names that matched
        // [A-Za-z0-9_]{1,16}.
        val (code, p) = MicrosoftAuth.call("https://api.mojang.com/users/profiles/minecraft/$name")
        // 204 and 404 mean no such player, which the UI reports as "no player" rather than as a
        // network failure.
        if (code == 204 || code == 404) return@withContext null
        // Any other non-200 code throws, which search shows as a connection problem.
        if (code != 200) throw IOException("HTTP $code")
        // With no skin URL for the profile's id the result is null, the same as a missing player.
        val (url, slim) = Accounts.skinUrl(p["id"].asString) ?: return@withContext null
        // The preview uses the name from the response, not the typed text, and the PNG is
        // downloaded here on the IO dispatcher.
        load(p["name"].asString, url, URI(url).toURL().readBytes(), slim)
    }

    /** A skin file: only a 64x64 (or old 64x32) PNG. */
    fun fromFile(file: File): FoundSkin? = load(file.nameWithoutExtension, file.toURI().toString(), file.readBytes(), false)

    private fun load(name: String, url: String, png: ByteArray, slim: Boolean): FoundSkin? {
        // Bytes 1 to 3 of the 8-byte PNG signature spell "PNG"; ISO_8859_1 maps each byte to one
        // char, so this compares raw bytes, and anything shorter than the signature is rejected.
        if (png.size < 8 || String(png, 1, 3, Charsets.ISO_8859_1) != "PNG") return null
        // ImageIO returns null when no reader can decode the data, and that also counts as "not a
        // skin".
        val img = ImageIO.read(ByteArrayInputStream(png)) ?: return null
        // 64x64 passes, 64x32 passes as the old layout, and 128x128 or 64x48 return null.
        if (img.width != 64 || (img.height != 64 && img.height != 32)) return null
        // The bytes are decoded twice: by AWT for the size check and by Skia for drawing, and the
        // raw PNG is kept for a later upload.
        return FoundSkin(name, url, LoadedSkin(Image.makeFromEncoded(png), slim, img.height == 32), png)
    }

    /** Wears [found] on [account]: a found player's skin by its URL, a file's as a PNG upload. */
    suspend fun apply(account: Account, found: FoundSkin) = withContext(Dispatchers.IO) {
        // The API names the two arm models "slim" and "classic".
        val variant = if (found.skin.slim) "slim" else "classic"
        val url = "https://api.minecraftservices.com/minecraft/profile/skins"
        val auth = mapOf("Authorization" to "Bearer ${account.accessToken}")
        // Downloaded skins carry an http(s) URL, while fromFile stores a file: URI, so file skins
        // take the multipart branch below.
        val (code, answer) = if (found.url.startsWith("http")) {
            MicrosoftAuth.call(url, Gson().toJson(mapOf("variant" to variant, "url" to found.url)), auth)
        } else {
            // The nanoTime suffix gives each request its own multipart boundary string.
            val b = "dnz" + System.nanoTime()
            // Two form parts: the variant as plain text, then the PNG as a file named skin.png
            // with an image/png type.
            val head = "--$b\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n$variant\r\n--$b\r\n" +
                "Content-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\nContent-Type: image/png\r\n\r\n"
            // Skins built by load always carry their bytes, so png is set here; the body ends with
            // the closing boundary marked by a trailing "--".
            val body = head.toByteArray() + found.png!! + "\r\n--$b--\r\n".toByteArray()
            MicrosoftAuth.call(url, body, auth + ("Content-Type" to "multipart/form-data; boundary=$b"))
        }
        // Any non-2xx status throws with the server's errorMessage appended when the answer has
        // one, e.g. "HTTP 401 " followed by that text.
        if (code !in 200..299) throw IOException("HTTP $code ${answer["errorMessage"] ?: ""}")
    }
}
