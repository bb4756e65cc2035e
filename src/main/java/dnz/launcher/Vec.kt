package dnz.launcher

/** A point of the player model, in model pixels. */
data class Vec(val x: Float, val y: Float, val z: Float)
