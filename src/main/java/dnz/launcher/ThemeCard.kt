/*
 * Draws the two Settings cards for the launcher's look. The first picks Colorful or Mono and
 * installs or removes a theme file through ThemePack. The second offers the Dnz.ACCENTS swatches.
 * Choices are written straight into Dnz. The local packed flag tracks whether ThemePack.dir holds
 * theme.json and decides whether the remove button is shown. Reading files and calling ThemePack
 * run on Dispatchers.IO, and their results are applied back in state.scope.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** The Settings cards of the look: colourful or black-and-white, a theme file, and the accent colour. */
@Composable
fun ThemeCard(state: LauncherState) {
    // Checked on disk once, when the card first composes; after that the install and remove
    // handlers below keep it current.
    var packed by remember { mutableStateOf(File(ThemePack.dir, "theme.json").isFile) }
    SettingsCard(state.t("settings.theme")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(state.t("theme.color"), Dnz.theme == LauncherTheme.Colorful) { Dnz.theme = LauncherTheme.Colorful }
            // A custom palette would hide black-and-white, so choosing it drops the palette.
            Chip(state.t("theme.mono"), Dnz.theme == LauncherTheme.Mono) { Dnz.pickAccent(null); Dnz.theme = LauncherTheme.Mono }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // FileDialog is modal, so setting isVisible blocks until the user picks a file or
            // cancels. A cancel leaves dialog.file null and returns without any change.
            DnzButton(state.t("settings.theme_file"), onClick = {
                val dialog = FileDialog(null as Frame?, state.t("settings.theme_file"), FileDialog.LOAD)
                dialog.isVisible = true
                val file = dialog.file?.let { File(dialog.directory, it) } ?: return@DnzButton
                state.scope.launch {
                    withContext(Dispatchers.IO) {
                        runCatching {
                            // Reads at most MAX_FILE + 1 bytes, so a larger file is cut off there
                            // instead of being read whole, while still arriving longer than
                            // MAX_FILE.
                            val bytes = file.inputStream().use { it.readNBytes(ThemePack.MAX_FILE + 1) }
                            ThemePack.install(bytes) // null: installed, the default colours
                        }
                    }.onSuccess {
                        Dnz.pickAccent(null)  // drops a picked accent or Workshop theme, so only the file's colours stay
                        Dnz.custom = it
                        packed = true
                        state.toast = state.t("settings.theme_applied")
                    }.onFailure {
                        // After a failure the flag is read from disk again instead of being
                        // assumed, since the install may or may not have left theme.json behind.
                        packed = File(ThemePack.dir, "theme.json").isFile
                        // state.dialog takes a title and message pair; the exception's message is
                        // used, or its toString when it has none.
                        state.dialog = state.t("settings.theme_file") to (it.message ?: it.toString())
                    }
                }
            })
            // The remove button is drawn only while packed says a theme file is installed.
            if (packed) DnzButton(state.t("settings.theme_remove"), primary = false, onClick = {
                state.scope.launch {
                    // The clear runs off the UI thread; the accent reset and packed = false follow
                    // only once it returns.
                    withContext(Dispatchers.IO) { ThemePack.clear() }
                    Dnz.pickAccent(null)
                    packed = false
                }
            })
        }
    }
    SettingsCard(state.t("settings.accent"), state.t("settings.accent.caption")) {
        // Picks the swatch to ring: the chosen accent, or the first swatch when nothing is chosen
        // and the default colourful palette is in use. With custom colours or Mono and no pick, no
        // swatch is ringed.
        val current = Dnz.chosenAccent ?: Dnz.ACCENTS[0].takeIf { Dnz.custom == null && Dnz.theme == LauncherTheme.Colorful }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each swatch is a 30.dp circle with a 3.dp ring in the text colour when it is
            // current, and a transparent ring otherwise. A click passes its colour to pickAccent.
            Dnz.ACCENTS.forEach { c ->
                Box(
                    Modifier.size(30.dp).clip(CircleShape).background(Color(c))
                        .border(3.dp, if (c == current) Dnz.text else Color.Transparent, CircleShape)
                        .dnzClickable { Dnz.pickAccent(c) },
                )
            }
        }
    }
}
