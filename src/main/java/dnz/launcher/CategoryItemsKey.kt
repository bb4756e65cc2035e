/*
 * Maps a list index to the key of that category string.
 */
package dnz.launcher

internal class CategoryItemsKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
