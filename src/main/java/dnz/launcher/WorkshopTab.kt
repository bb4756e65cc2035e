package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Themes issue) */
@Composable
fun WorkshopTab(state: LauncherState) {
}
