/*
 * Maps a list index to that category string's content type.
 */
package dnz.launcher

internal class CategoryItemsContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
