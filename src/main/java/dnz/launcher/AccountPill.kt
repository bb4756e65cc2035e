package dnz.launcher

import androidx.compose.runtime.Composable

/** (skeleton: filled by the Accounts issue) */
@Composable
fun AccountPill(state: LauncherState) {
}
