package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Mods issue) */
@Composable
fun ModsScreen(state: LauncherState) {
}
