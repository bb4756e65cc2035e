/*
 * Maps a list index to the content type of that Kind.
 */
package dnz.launcher

internal class KindItemsContentType(private val contentType: (Kind) -> Any?, private val items: List<Kind>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
