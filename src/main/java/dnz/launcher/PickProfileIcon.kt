/*
 * Runs Profiles.pickPicture on the IO dispatcher and stores a non-null result in icon; an
 * exception or a null result leaves the icon unchanged.
 */
package dnz.launcher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickProfileIcon(folder: String, icon: MutableState<String>) {
    val s = withContext(Dispatchers.IO) { runCatching { Profiles.pickPicture(folder) }.getOrNull() }
    if (s != null) icon.value = s
}
