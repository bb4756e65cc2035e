/*
 * Maps a list index to the key of that mod item.
 */
package dnz.launcher

internal class ModItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
