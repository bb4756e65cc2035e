/*
 * Restores the saved session on the IO dispatcher, then applies the found skin for that session or
 * the given account. It reports the outcome through the caller's busy flag, message and callbacks.
 */
package dnz.launcher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.applySkin(account: Account, state: LauncherState, found: FoundSkin, busy: MutableState<Boolean>, onFound: (FoundSkin?) -> Unit, onApplied: () -> Unit, message: MutableState<String?>) {
    val restored = withContext(Dispatchers.IO) { restoreAccount() }
    // Prefer a freshly restored session; fall back to the given account when it has no token
    val current = if (restored != null && restored.accessToken.isNotEmpty()) {
        state.account = restored
        restored
    } else {
        account
    }
    // runCatching turns any exception from the skin call into a failed result instead of letting
    // it propagate.
    val result = runCatching { SkinSearch.apply(current, found) }
    result.exceptionOrNull()?.let { System.err.println("Skin change failed: $it") }
    // busy is cleared whether the call succeeded or failed.
    busy.value = false
    if (result.isSuccess) {
        message.value = skinText(
            state,
            "Skinin değişti! Oyunda görünmesi bir dakika sürebilir.",
            "Skin changed! It may take a minute to show in game.",
            "Skin geändert! Im Spiel kann es eine Minute dauern.",
        )
        // The found skin is cleared and onApplied runs only on success.
        onFound(null)
        onApplied()
    }
    result.exceptionOrNull()?.let { message.value = skinText(state, "Skin değiştirilemedi, sonra tekrar dene", "Couldn't change the skin, try again later", "Skin konnte nicht geändert werden") }
}
