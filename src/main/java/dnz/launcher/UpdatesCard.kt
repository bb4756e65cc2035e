package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Updates issue) */
@Composable
fun UpdatesCard(state: LauncherState) {
}
