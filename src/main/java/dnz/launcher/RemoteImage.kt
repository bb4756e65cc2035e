/*
 * Downloads pictures through a URL connection on the IO dispatcher, decodes them with Skia and
 * draws them cropped in a rounded box. Show starts from the shared cache and then calls load. load
 * returns a cached bitmap at once, or else fetches, decodes and stores it. A failed load gives
 * null and is not cached, so a later Show tries again.
 */
package dnz.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** Pictures loaded from their URLs (mod icons, gallery), kept in memory once loaded. */
internal object RemoteImage {
    /**
     * Keyed by the exact URL string, and entries are never removed, so every distinct picture
     * stays in memory once loaded.
     */
    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    private suspend fun load(url: String): ImageBitmap? = cache[url] ?: withContext(Dispatchers.IO) {
        runCatching {
            // Connecting may take at most 10 s and each read 20 s; any error from here on,
            // including an undecodable body, becomes null.
            val c = URI(url).toURL().openConnection().apply { connectTimeout = 10_000; readTimeout = 20_000 }
            SkiaImage.makeFromEncoded(c.getInputStream().use { it.readBytes() }).toComposeImageBitmap()
        }.getOrNull()
    }?.also { cache[url] = it }

    /** The picture at [url], cropped to a rounded box; the empty slot while it loads or when there is none. */
    @Composable
    fun Show(url: String?, modifier: Modifier) {
        // Seeded with the cached bitmap so a known picture shows on the first frame; keyed on url,
        // so a new url restarts the load.
        val img by produceState(url?.let { cache[it] }, url) { value = url?.let { load(it) } }
        Box(modifier.clip(RoundedCornerShape(10.dp)).background(Dnz.surfaceHigh)) {
            img?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } ?: emptyImageContent()
        }
    }
}
