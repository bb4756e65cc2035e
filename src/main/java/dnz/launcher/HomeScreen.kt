package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Play issue) */
@Composable
fun HomeScreen(state: LauncherState) {
}
