package dnz.launcher

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration

/** HTTP for the launcher: JSON requests and checked downloads. A failed status throws "HTTP <code> …". */
object Net {
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    private fun request(url: String, headers: Map<String, String>): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
            .header("User-Agent", "DNZ-Launcher").apply { headers.forEach { (k, v) -> header(k, v) } }

    private fun <T> send(req: HttpRequest, body: HttpResponse.BodyHandler<T>): T {
        val r = http.send(req, body)
        if (r.statusCode() !in 200..299) throw IOException("HTTP ${r.statusCode()} ${req.uri()}")
        return r.body()
    }

    fun json(url: String, headers: Map<String, String> = emptyMap()): JsonElement =
        JsonParser.parseString(send(request(url, headers).GET().build(), HttpResponse.BodyHandlers.ofString()))

    fun postJson(url: String, body: String, headers: Map<String, String> = emptyMap()): JsonElement =
        JsonParser.parseString(send(
            request(url, headers).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ))

    /**
     * Downloads [url] to [file] unless the file is already there with the given sha1. The bytes land
     * in a temporary file first and replace [file] only when the checksum (if given) matches.
     */
    fun download(url: String, file: File, sha1: String?) {
        if (sha1 != null && file.isFile && sha1(file).equals(sha1, ignoreCase = true)) return
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, ".${file.name}.part")
        try {
            send(request(url, emptyMap()).GET().build(), HttpResponse.BodyHandlers.ofFile(temp.toPath()))
            if (sha1 != null) {
                val got = sha1(temp)
                if (!got.equals(sha1, ignoreCase = true)) throw IOException("Checksum mismatch for $url: $got, expected $sha1")
            }
            file.delete()
            if (!temp.renameTo(file)) throw IOException("Cannot write $file")
        } finally {
            temp.delete()
        }
    }

    fun sha1(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
