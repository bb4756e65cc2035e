/*
 * Shows the current account as a clickable pill with a dropdown of switchable accounts and an add
 * entry. On first composition it restores a saved account off the UI thread and refreshes the
 * account lists. Each click on the pill reloads those lists again. Picking an entry goes through
 * pickAccount, which switches on the state's scope and turns a failure into a dialog. The add
 * entry moves to the Account screen and, in direct mode, also starts the Microsoft sign-in.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The title bar's account pill: the current account, and a menu to switch or add one. */
@Composable
fun AccountPill(state: LauncherState) {
    // The menu's open flag lives only in this composition; dismissing, picking and adding each set
    // it back to false.
    var open by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // restoreAccount runs on the IO dispatcher, and only a non-null result replaces
        // state.account, so finding nothing leaves the current account as it is;
        // LaunchedEffect(Unit) runs this once each time the pill enters composition.
        withContext(Dispatchers.IO) { restoreAccount() }?.let { state.account = it }
        refreshAccounts(state)
    }
    Box {
        Row(
            Modifier.height(30.dp).clip(RoundedCornerShape(15.dp)).background(Dnz.surface)
                .dnzClickable { open = true; state.scope.launch { reloadAccounts(state) } }
                .padding(start = 6.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            accountPersonIcon()
            Spacer(Modifier.width(6.dp))
            // The label key for no account: direct mode asks the user to sign in, official mode
            // just says there is none.
            val none = if (state.launchMode == LaunchMode.Direct) "sign_in" else "acc.none"
            Text(state.currentAccount?.name ?: state.t(none), color = Dnz.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        DropdownMenu(open, onDismissRequest = { open = false }, containerColor = Dnz.surfaceHigh) {
            val current = state.currentAccount
            // The entry equal to the current account is drawn in the accent colour.
            state.switchableAccounts.forEach { acc ->
                DropdownMenuItem(
                    text = { Text(acc.name, color = if (acc == current) Dnz.accent else Dnz.text) },
                    leadingIcon = { accountPersonIcon() },
                    onClick = {
                        open = false
                        pickAccount(state, acc)
                    },
                )
            }
            DropdownMenuItem(
                text = { Text(state.t("acc.add"), color = Dnz.text) },
                leadingIcon = { accountAddIcon() },
                onClick = {
                    open = false
                    state.screen = Screen.Account
                    if (state.launchMode == LaunchMode.Direct) state.scope.launch { msSignIn(state) }
                },
            )
        }
    }
}

/** Switches to [acc] as the pill and the Account screen offer it; an unreadable account file ends in a dialog. */
internal fun pickAccount(state: LauncherState, acc: McAccount) {
    // The switch runs as a coroutine on the state's scope, so the click returns at once; anything
    // switchAccount throws becomes a dialog with its message, or the exception's text when it has
    // no message.
    state.scope.launch {
        runCatching { switchAccount(state, acc) }
            .onFailure { state.dialog = state.t("acc.switch_failed.title") to (it.message ?: it.toString()) }
    }
}
