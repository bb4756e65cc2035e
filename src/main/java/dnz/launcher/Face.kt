package dnz.launcher

/**
 * Only three corners are stored, p0, p1 and p3.
 */
internal class Face(
    val p0: Vec,
    val p1: Vec,
    val p3: Vec,
    val u: Int,
    val v: Int,
    val tw: Int,
    val th: Int,
    val shade: Float,
    /** Depth used to order faces when drawing. */
    val depth: Float,
)
