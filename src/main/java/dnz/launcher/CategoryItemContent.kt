/*
 * Renders one category chip per list index; tapping it toggles the library's category filter.
 */
package dnz.launcher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CategoryItemContent(private val items: List<String>, private val state: LauncherState, private val lib: LibraryState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        Chip(state.t("cat.$c"), lib.category == c, {
            if (lib.category == c) {
                lib.category = null
            } else {
                lib.category = c
                // Choosing a category also switches the kind to Mods, while tapping the selected
                // chip clears the filter.
                lib.kind = Kind.Mods
            }
        })
    }
}
