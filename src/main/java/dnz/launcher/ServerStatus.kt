/*
 * Holds one server status reading: styled message text, online and maximum counts, version, ping
 * and a nullable icon.
 */
package dnz.launcher

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.AnnotatedString

data class ServerStatus(
    val motd: AnnotatedString,
    val online: Int,
    val max: Int,
    val version: String,
    val pingMs: Long,
    val icon: ImageBitmap?,
)
