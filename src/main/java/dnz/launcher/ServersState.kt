/*
 * Holds Compose snapshot state for a saved-server list, so composables that read any of these
 * properties recompose when that property changes.
 */
package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ServersState {
    var servers: List<SavedServer> by mutableStateOf(emptyList())
    var loadedFor: String? by mutableStateOf(null)
    /**
     * Each entry's Result holds either a status or the failure that replaced it.
     */
    val status = mutableStateMapOf<String, Result<ServerStatus>>()
    var adding by mutableStateOf(false)
    var newName by mutableStateOf("")
    var newAddress by mutableStateOf("")
}
