/*
 * Draws the launcher's rounded, fixed-height text button, whose fill and text colour follow
 * primary and enabled, while dnzClickable handles hover, cursor and clicks.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The launcher's button: accent filled, or a quiet surface one when [primary] is false. */
@Composable
fun DnzButton(
    text: String,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled primary button falls back to the surface fill, and dnzClickable draws its darker
    // veil on top and ignores clicks.
    Box(
        Modifier
            .height(38.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (primary && enabled) Dnz.accent else Dnz.surface)
            .dnzClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour uses the same primary-and-enabled test as the fill, so onAccent text
        // only ever sits on the accent fill.
        Text(
            text,
            color = if (primary && enabled) Dnz.onAccent else Dnz.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
