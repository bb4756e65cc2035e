package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Skins issue) */
@Composable
fun HomeSkin(state: LauncherState) {
}
