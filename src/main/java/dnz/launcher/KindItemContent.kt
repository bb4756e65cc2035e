/*
 * Renders one chip per Kind index; tapping selects that kind and clears any category.
 */
package dnz.launcher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class KindItemContent(private val items: List<Kind>, private val state: LauncherState, private val lib: LibraryState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val k = items[i]
        // Shows as selected only while no category filter is active.
        Chip(state.t(k.key), lib.kind == k && lib.category == null) {
            lib.kind = k
            lib.category = null
        }
    }
}
