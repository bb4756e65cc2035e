/*
 * Draws one Settings card: a full-width rounded surface holding a bold title, an optional muted
 * caption and the caller's controls, in a column.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One card of the Settings screen: a title, an optional caption, then its controls. */
@Composable
fun SettingsCard(title: String, caption: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The order of modifiers matters. The first padding adds space below the card, outside the
    // clipped background. The second, 16.dp, pads the content inside the rounded surface.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(14.dp))
            .background(Dnz.surface).padding(16.dp),
    ) {
        Text(title, color = Dnz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        caption?.let { Text(it, color = Dnz.muted, fontSize = 12.sp, lineHeight = 16.sp) }
        // The spacer follows the caption, or the title when there is no caption, so the controls
        // always start 10.dp below the text.
        Spacer(Modifier.height(10.dp))
        content()
    }
}
