/*
 * Maps a list index to the content type of that mod item.
 */
package dnz.launcher

internal class ModItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
