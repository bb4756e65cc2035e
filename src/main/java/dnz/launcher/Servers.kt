/*
 * Reads and rewrites servers.dat as a generic NBT tree: load parses the root compound into linked
 * maps, NbtList and plain values, and entries exposes the live server list inside it. add and
 * remove edit that tree before save writes all of it back through a temporary file, while list
 * turns visible entries into SavedServer values. ping opens a socket, does the status handshake
 * and a timed ping/pong with VarInt-framed packets, and builds a ServerStatus with motd and icon.
 * requestJoin and takeJoin pass an address to the next start through a file in the instance
 * folder.
 */
package dnz.launcher

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import javax.imageio.ImageIO

/**
 * A profile's server list (the instance folder's servers.dat, the game's uncompressed NBT: a root
 * compound whose list "servers" holds compounds name/ip/icon/…; tags and entries the launcher does
 * not know are kept) and the server-list ping.
 */
object Servers {
    /**
     * Keeps the list's element type so an empty list is written back with the type it was read
     * with.
     */
    private class NbtList(val type: Int, val items: MutableList<Any>)

    /** The chat colours by name, in the order of their § codes 0-9, a-f. */
    private val colors = listOf(
        "black" to 0x000000, "dark_blue" to 0x0000AA, "dark_green" to 0x00AA00, "dark_aqua" to 0x00AAAA,
        "dark_red" to 0xAA0000, "dark_purple" to 0xAA00AA, "gold" to 0xFFAA00, "gray" to 0xAAAAAA,
        "dark_gray" to 0x555555, "blue" to 0x5555FF, "green" to 0x55FF55, "aqua" to 0x55FFFF,
        "red" to 0xFF5555, "light_purple" to 0xFF55FF, "yellow" to 0xFFFF55, "white" to 0xFFFFFF,
    )

    /**
     * Hidden entries are skipped; a missing name or address becomes an empty string, while a
     * missing icon stays null.
     */
    fun list(profile: Profile): List<SavedServer> = entries(load(profile)).filter(::shown)
        .map { SavedServer(it["name"] as? String ?: "", it["ip"] as? String ?: "", it["icon"] as? String) }

    fun add(profile: Profile, name: String, address: String) {
        require(address.isNotBlank())
        val root = load(profile)
        // A blank name falls back to the address; the entry is appended after all existing ones,
        // hidden ones included.
        entries(root).add(linkedMapOf<String, Any>("name" to name.ifBlank { address }, "ip" to address))
        save(profile, root)
    }

    fun remove(profile: Profile, address: String) {
        val root = load(profile)
        val l = entries(root)
        // Only the first visible entry with exactly this address goes; with no match the file is
        // not rewritten.
        val i = l.indexOfFirst { shown(it) && it["ip"] == address }
        if (i >= 0) { l.removeAt(i); save(profile, root) }
    }

    fun ping(address: String): ServerStatus {
        // With no colon the whole string is the host and the port is 25565; "host:25570" gives
        // host "host" and port 25570. A non-numeric port throws.
        val host = address.substringBeforeLast(':')
        val port = address.substringAfterLast(':', "25565").toInt()
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 3000)
            // The 3 s limit covers connecting and, from here on, every blocking read.
            s.soTimeout = 3000
            val out = DataOutputStream(s.getOutputStream().buffered())
            val inp = DataInputStream(s.getInputStream().buffered())
            // Each packet is built in memory first so its size can be sent as a VarInt prefix
            // ahead of the body; the flush puts it on the wire.
            fun send(body: DataOutputStream.() -> Unit) {
                val b = ByteArrayOutputStream().also { DataOutputStream(it).body() }
                out.varInt(b.size()); b.writeTo(out); out.flush()
            }
            val h = host.toByteArray()
            // Handshake (protocol -1: "any", by convention for a status ping), next state 1, status request.
            send { varInt(0); varInt(-1); varInt(h.size); write(h); writeShort(port); varInt(1) }
            send { varInt(0) }
            // Skips the response's packet length and packet id; the JSON string's own VarInt
            // length then says how many bytes to read.
            inp.varInt(); inp.varInt()
            val json = ByteArray(inp.varInt()).also { inp.readFully(it) }.decodeToString()
            // Timed from just before the ping is sent until its pong (length, id, echoed long) has
            // been read.
            val t0 = System.nanoTime()
            send { varInt(1); writeLong(t0) }
            inp.varInt(); inp.varInt(); inp.readLong()
            val ms = (System.nanoTime() - t0) / 1_000_000
            // Missing players or version fields give 0 or an empty string; a reply that is not a
            // JSON object throws.
            val o = JsonParser.parseString(json).asJsonObject
            val players = o.getAsJsonObject("players")
            // The favicon is a data URL; the text after its first comma is the base64 PNG handed
            // to icon.
            return ServerStatus(
                motd(o.get("description")),
                players?.get("online")?.asInt ?: 0,
                players?.get("max")?.asInt ?: 0,
                o.getAsJsonObject("version")?.get("name")?.asString ?: "",
                ms,
                icon(o.get("favicon")?.asString?.substringAfter(',')),
            )
        }
    }

    fun requestJoin(profile: Profile, server: SavedServer) {
        // Throws IllegalStateException while this profile's game runs; otherwise the address
        // overwrites any join left earlier.
        check(!GameLauncher.isRunning(profile)) { "game open" }
        joinFile(profile).apply { parentFile.mkdirs(); writeText(server.address) }
    }

    /** The address a join left in the instance folder, taken (the file goes) for a Direct start; null = none. */
    fun takeJoin(profile: Profile): String? = joinFile(profile).takeIf { it.isFile }?.let { f -> f.readText().trim().also { f.delete() } }

    /** A server's icon from its base64 PNG; null when missing or unreadable. */
    fun icon(base64: String?): ImageBitmap? = runCatching {
        // The MIME decoder tolerates line breaks; a null input, bad base64 or unreadable image
        // throws inside runCatching and gives null.
        ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(base64!!)))!!.toComposeImageBitmap()
    }.getOrNull()

    /** A MOTD (chat JSON: text, color by name or #rrggbb, extra inheriting the colour; or § codes) with its colours. */
    fun motd(description: JsonElement?): AnnotatedString = buildAnnotatedString { chat(description, null) }

    /**
     * Recursive walk: a bare string is scanned for § codes, array items inherit the caller's
     * colour, and an object's colour applies to its text and passes down to its extra.
     */
    private fun AnnotatedString.Builder.chat(e: JsonElement?, inherited: Color?) {
        when {
            e == null || e.isJsonNull -> {}
            e.isJsonPrimitive -> legacy(e.asString, inherited)
            e.isJsonArray -> e.asJsonArray.forEach { chat(it, inherited) }
            else -> {
                val o = e.asJsonObject
                val name = o.get("color")?.asString
                // A named colour wins, then a #rrggbb value, else the inherited one; "#FF5555"
                // parses to 0xFF5555 and gets full alpha 0xFF000000. An unknown name keeps the
                // inherited colour.
                val c = colors.firstOrNull { it.first == name }?.let { Color(0xFF000000 or it.second.toLong()) }
                    ?: name?.takeIf { it.startsWith("#") }?.drop(1)?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
                    ?: inherited
                legacy(o.get("text")?.asString ?: "", c)
                chat(o.get("extra"), c)
            }
        }
    }

    // § then 0-9/a-f sets a colour, §r goes back to the starting one; other codes (format) are dropped.
    private fun AnnotatedString.Builder.legacy(s: String, start: Color?) {
        var c = start
        // "§aHi §rthere" splits into "", "aHi ", "rthere": the empty first part is skipped, "Hi "
        // is green (code a, index 10, 0x55FF55) and "there" takes the starting colour. A trailing
        // § yields an empty part, also skipped.
        s.split('§').forEachIndexed { i, part ->
            var text = part
            if (i > 0 && part.isNotEmpty()) {
                val code = "0123456789abcdef".indexOf(part[0].lowercaseChar())
                if (code >= 0) c = Color(0xFF000000 or colors[code].second.toLong())
                else if (part[0].lowercaseChar() == 'r') c = start
                text = part.substring(1)
            }
            if (text.isEmpty()) return@forEachIndexed
            // Text without a colour gets no span, so it takes the style of the Text that shows it.
            if (c == null) append(text) else withStyle(SpanStyle(color = c)) { append(text) }
        }
    }

    /**
     * Only an entry whose hidden tag is the byte 1 is left out; a missing tag, or another type
     * such as Int 1, counts as shown.
     */
    private fun shown(m: Map<String, Any>) = m["hidden"] != 1.toByte()

    private fun file(p: Profile) = File(GameLauncher.instanceDir(p), "servers.dat")

    /** A requested join, left for the game: Direct starts take it, the game's DNZ Client joins it from its main menu. */
    private fun joinFile(p: Profile) = File(GameLauncher.instanceDir(p), "dnz-join.txt")

    @Suppress("UNCHECKED_CAST")
    private fun load(p: Profile): MutableMap<String, Any> {
        val f = file(p)
        if (!f.isFile) return linkedMapOf()
        // Skips the root's type byte and name, then reads the root as a compound; no file gives an
        // empty root and a malformed one throws.
        return DataInputStream(f.inputStream().buffered()).use { it.readByte(); it.readUTF(); read(it, 10) } as MutableMap<String, Any>
    }

    @Suppress("UNCHECKED_CAST")
    private fun entries(root: MutableMap<String, Any>) =
        (root.getOrPut("servers") { NbtList(10, mutableListOf()) } as NbtList).items as MutableList<MutableMap<String, Any>>

    private fun save(p: Profile, root: Map<String, Any>) {
        val f = file(p)
        f.parentFile.mkdirs()
        // Writing a sibling .tmp and moving it over the original leaves the previous servers.dat
        // in place if writing fails.
        val tmp = File(f.path + ".tmp")
        DataOutputStream(tmp.outputStream().buffered()).use { it.writeByte(10); it.writeUTF(""); write(it, root) }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun read(i: DataInputStream, type: Int): Any = when (type) {
        1 -> i.readByte()
        2 -> i.readShort()
        3 -> i.readInt()
        4 -> i.readLong()
        5 -> i.readFloat()
        6 -> i.readDouble()
        7 -> ByteArray(i.readInt()).also { i.readFully(it) }
        8 -> i.readUTF()
        // A list is its element type byte, an Int count, then that many untagged payloads; a
        // compound is named, tagged entries ended by a 0 type byte.
        9 -> i.readByte().toInt().let { t -> NbtList(t, MutableList(i.readInt()) { read(i, t) }) }
        10 -> linkedMapOf<String, Any>().also { m ->
            while (true) { val t = i.readByte().toInt(); if (t == 0) break; m[i.readUTF()] = read(i, t) }
        }
        11 -> IntArray(i.readInt()) { i.readInt() }
        12 -> LongArray(i.readInt()) { i.readLong() }
        else -> error("NBT tag $type")
    }

    /**
     * Maps a value back to its tag id; anything unmatched falls to 12, the id that read turns into
     * a LongArray.
     */
    private fun typeOf(v: Any) = when (v) {
        is Byte -> 1; is Short -> 2; is Int -> 3; is Long -> 4; is Float -> 5; is Double -> 6
        is ByteArray -> 7; is String -> 8; is NbtList -> 9; is Map<*, *> -> 10; is IntArray -> 11
        else -> 12
    }

    /**
     * Writes only the payload; the caller writes type and name first. A list's type comes from its
     * first item, or its stored type when empty.
     */
    private fun write(o: DataOutputStream, v: Any) {
        when (v) {
            is Byte -> o.writeByte(v.toInt())
            is Short -> o.writeShort(v.toInt())
            is Int -> o.writeInt(v)
            is Long -> o.writeLong(v)
            is Float -> o.writeFloat(v)
            is Double -> o.writeDouble(v)
            is ByteArray -> { o.writeInt(v.size); o.write(v) }
            is String -> o.writeUTF(v)
            is NbtList -> { o.writeByte(v.items.firstOrNull()?.let(::typeOf) ?: v.type); o.writeInt(v.items.size); v.items.forEach { write(o, it) } }
            is Map<*, *> -> {
                // Each entry is type byte, name, payload; the closing 0 is what read stops on.
                v.forEach { (k, x) -> o.writeByte(typeOf(x!!)); o.writeUTF(k as String); write(o, x) }
                o.writeByte(0)
            }
            is IntArray -> { o.writeInt(v.size); v.forEach(o::writeInt) }
            is LongArray -> { o.writeInt(v.size); v.forEach(o::writeLong) }
        }
    }

    private fun DataOutputStream.varInt(v: Int) {
        var x = v
        // Seven bits per byte, lowest first, the high bit meaning more follow: 300 becomes 0xAC
        // 0x02. Because of ushr, the handshake's -1 takes the full five bytes FF FF FF FF 0F.
        while (x and 0x7F.inv() != 0) { writeByte(x and 0x7F or 0x80); x = x ushr 7 }
        writeByte(x)
    }

    private fun DataInputStream.varInt(): Int {
        var v = 0
        // At most five bytes, enough for 32 bits; a longer run of continuation bits throws.
        for (i in 0 until 5) {
            val b = readUnsignedByte()
            v = v or ((b and 0x7F) shl (7 * i))
            if (b and 0x80 == 0) return v
        }
        error("VarInt too long")
    }
}

/** Reloads the Servers screen's list for the selected profile, then pings each server. */
suspend fun reload(state: LauncherState) {
    val sv = state.servers
    // With no selected profile nothing changes.
    val p = state.profiles.getOrNull(state.selectedProfile) ?: return
    // A read failure gives an empty list rather than an error.
    sv.servers = withContext(Dispatchers.IO) { runCatching { Servers.list(p) }.getOrDefault(emptyList()) }
    // Lets ServersScreen skip reloading when shown again for the same profile.
    sv.loadedFor = p.folder
    // Cleared first so every row shows its pinging state until its own result arrives.
    sv.status.clear()
    // All pings run at once on the IO dispatcher, each storing its result as it finishes;
    // coroutineScope returns only after every one has. Entries with the same address share one
    // status slot.
    coroutineScope {
        sv.servers.forEach { s -> launch { sv.status[s.address] = withContext(Dispatchers.IO) { pingServerWorker(s) } } }
    }
}
