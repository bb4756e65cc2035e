package dnz.launcher

import org.jetbrains.skia.Image

/** A skin ready to draw: the texture, slim arms, and whether it is the old 64x32 layout. */
class LoadedSkin(val image: Image, val slim: Boolean, val legacy: Boolean)
