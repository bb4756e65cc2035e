/*
 * Paints a plain backdrop in the surfaceHigh colour over all the space its parent allows, with
 * nothing drawn on top.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun firstRunSetupBackground() {
    Box(
        Modifier
            .fillMaxSize()
            .background(Dnz.surfaceHigh),
    )
}
