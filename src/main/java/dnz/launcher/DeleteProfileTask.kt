package dnz.launcher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteProfileTask(state: LauncherState, p: Profile, files: MutableState<Boolean>) {
    // Without file removal there is nothing that can fail, so the deletion counts as successful.
    val ok = if (files.value) withContext(Dispatchers.IO) { Profiles.trashFiles(p) } else true
    // Every "%s" in the translated message is replaced with the profile's name, in both the
    // success and failure texts.
    state.toast = state.t(if (ok) "profiles.deleted" else "profiles.trash_failed").replace("%s", p.name)
}
