/*
 * Builds the scrollable Settings screen from SettingsCard blocks. Each block reads a LauncherState
 * field, a Dnz value or the Cloud flag, and writes it back when its control changes. The language,
 * RAM, launch-mode, character and cloud cards are defined here. The look, autostart and update
 * cards come from ThemeCard, StartupCard and UpdatesCard. Toggle gives every switch the same
 * launcher colours.
 */
package dnz.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** The Settings screen: language, RAM, launch method, character, cloud, and the cards of the look, start and updates. */
@Composable
fun SettingsScreen(state: LauncherState) {
    // The whole column scrolls, so cards below the window's height stay reachable.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SettingsCard(state.t("settings.language")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The language labels are fixed native names rather than state.t texts, so each
                // one stays readable whatever language is active.
                listOf(Lang.TR to "Türkçe", Lang.EN to "English", Lang.DE to "Deutsch").forEach { (lang, label) ->
                    Chip(label, state.language == lang) { state.language = lang }
                }
            }
        }
        SettingsCard(state.t("settings.ram"), state.t("settings.ram.hint")) {
            // The label rounds for display, because a value loaded from settings may be fractional
            // even though the slider only stores whole numbers.
            Text("${state.ramGb.roundToInt()} GB", color = Dnz.text, fontSize = 13.sp)
            // steps = 13 puts 13 stops between the ends, giving 15 positions one GB apart from 2
            // to 16. onValueChange rounds again, so a drag landing at 7.6 stores 8.0.
            Slider(
                value = state.ramGb, onValueChange = { state.ramGb = it.roundToInt().toFloat() },
                valueRange = 2f..16f, steps = 13,
                colors = SliderDefaults.colors(thumbColor = Dnz.accent, activeTrackColor = Dnz.accent, inactiveTrackColor = Dnz.surfaceHigh),
            )
        }
        // The caption follows the chosen mode and explains the one currently selected.
        SettingsCard(state.t("settings.mode"), state.t(if (state.launchMode == LaunchMode.Official) "mode.official.info" else "mode.direct.info")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(state.t("mode.official"), state.launchMode == LaunchMode.Official) { state.launchMode = LaunchMode.Official }
                Chip(state.t("mode.direct"), state.launchMode == LaunchMode.Direct) { state.launchMode = LaunchMode.Direct }
            }
        }
        ThemeCard(state)
        SettingsCard(state.t("settings.character"), state.t("settings.character.caption")) {
            Toggle(state.skinAnimation) { state.skinAnimation = it }
        }
        // The flag is read once into local Compose state. After each change the flag is read again
        // instead of using the switch's value, so the switch shows whatever Cloud.enabled holds
        // after the assignment.
        var cloud by remember { mutableStateOf(Cloud.enabled) }
        SettingsCard(state.t("cloud.title"), state.t("cloud.caption")) {
            Toggle(cloud) { Cloud.enabled = it; cloud = Cloud.enabled }
        }
        StartupCard(state)
        UpdatesCard(state)
    }
}

/** The settings' on/off switch in the launcher's colours. */
@Composable
internal fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    // Colours are set for both the on and off states, so the switch matches the Dnz palette either
    // way.
    Switch(
        checked = on, onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedTrackColor = Dnz.accent, checkedThumbColor = Dnz.onAccent,
            uncheckedTrackColor = Dnz.surfaceHigh, uncheckedThumbColor = Dnz.muted, uncheckedBorderColor = Dnz.border,
        ),
    )
}
