package dnz.launcher

import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings → start with the computer: the switch writes or removes the autostart entry. */
@Composable
fun StartupCard(state: LauncherState) {
    SettingsCard(state.t("startup.title"), state.t("startup.caption")) {
        Toggle(state.startWithWindows) { on ->
            state.scope.launch {
                val done = withContext(Dispatchers.IO) { runCatching { Autostart.set(on) }.isSuccess }
                if (done) state.startWithWindows = on else state.toast = state.t("startup.failed")
            }
        }
    }
}
