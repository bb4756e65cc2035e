package dnz.launcher

import androidx.compose.runtime.Composable

// Empty slot content; draws nothing.
@Composable
internal fun emptyImageContent() {
}
