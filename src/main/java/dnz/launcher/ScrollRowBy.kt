package dnz.launcher

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Each wheel unit scrolls 60 pixels, so a delta of (0, 1) moves the row by 60; negative deltas
 * scroll back.
 */
internal suspend fun scrollRowBy(rowState: LazyListState, change: PointerInputChange) {
    val delta = change.scrollDelta
    // Both wheel axes are summed into a single scroll of the row.
    val d = (delta.x + delta.y) * 60f
    rowState.scrollBy(d)
}
