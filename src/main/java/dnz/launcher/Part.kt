package dnz.launcher

/**
 * A box of the player model: size [w] x [h] x [d] at corner ([x], [y], [z]), its texture cell at
 * ([u], [v]), the joint it turns about, how far an outer layer stands off ([grow]), and the
 * texture sizes ([tw], [th], [td]; the slim arm is 3 wide on the model and the texture).
 */
class Part(
    val w: Float, val h: Float, val d: Float,
    val x: Float, val y: Float, val z: Float,
    val u: Int, val v: Int,
    val pivot: Vec,
    val grow: Float = 0f,
    val tw: Int = w.toInt(),
    val th: Int = h.toInt(),
    val td: Int = d.toInt(),
)
