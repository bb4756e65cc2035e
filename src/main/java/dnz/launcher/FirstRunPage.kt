package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Play issue) */
@Composable
fun FirstRunPage(state: LauncherState) {
}
