/*
 * Two fixed-size fillers for lazy lists: a thin coloured vertical rule and a blank gap. Both
 * extend LazyItemScope, so they can only be called inside a lazy list item.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.modsScreenDivider() {
    // Padding comes before width, so the slot is 9 dp wide (4 + 1 + 4) and only the inner 1 dp is
    // coloured.
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(22.dp)
            .background(Dnz.border),
    )
}

@Composable
internal fun LazyItemScope.modsScreenSpacer() {
    Spacer(Modifier.width(40.dp))
}
