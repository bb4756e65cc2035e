/*
 * Maps a list index to the key of that Kind entry.
 */
package dnz.launcher

internal class KindItemsKey(private val key: (Kind) -> Any, private val items: List<Kind>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
