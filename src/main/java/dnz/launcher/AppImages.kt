package dnz.launcher

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

private fun resourceImage(path: String): ImageBitmap =
    ImageIO.read(TrayLogo::class.java.getResourceAsStream(path)).toComposeImageBitmap()

/** The window and taskbar icon. */
val appIcon: ImageBitmap by lazy { resourceImage("/app-icon.png") }

/** The launcher's logo, shown in the sidebar and on small windows. */
val dnzLogo: ImageBitmap by lazy { resourceImage("/dnz-logo.png") }
