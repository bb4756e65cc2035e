package dnz.launcher

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier

/** The current account's skin as the 3D player, animated while the character setting is on. */
@Composable
fun HomeSkin(state: LauncherState) {
    val uuid = state.currentAccount?.uuid
    val skin by produceState<LoadedSkin?>(null, uuid) { value = runCatching { loadSkin(uuid) }.getOrNull() }
    skin?.let { PlayerModel(it, state.skinAnimation, Modifier.fillMaxSize()) }
}
