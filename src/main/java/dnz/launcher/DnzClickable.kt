package dnz.launcher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/** The launcher's click: a hand cursor, a slight dim on hover, no ripple; disabled draws darker. */
fun Modifier.dnzClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // A dark veil instead of a layer's alpha, so the control is drawn wherever layout moves it.
    val veil = if (!enabled) 0.45f else if (hovered) 0.12f else 0f
    this
        .drawWithContent { drawContent(); if (veil > 0f) drawRect(Color.Black, alpha = veil) }
        .hoverable(source, enabled)
        .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        .clickable(source, indication = null, enabled = enabled, onClick = onClick)
}
