package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Servers issue) */
@Composable
fun ServersScreen(state: LauncherState) {
}
