package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the tray issue) */
@Composable
fun StartupCard(state: LauncherState) {
}
