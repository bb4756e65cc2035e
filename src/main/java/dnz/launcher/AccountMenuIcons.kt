/*
 * Two small composables that each draw one filled Material icon, tinted from the shared Dnz
 * palette.
 */
package dnz.launcher

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun accountAddIcon() {
    // A null content description marks the icon as decorative, so accessibility services skip it.
    Icon(Icons.Filled.Add, null, tint = Dnz.accent)
}

@Composable
internal fun accountPersonIcon() {
    Icon(Icons.Filled.Person, null, tint = Dnz.muted)
}
