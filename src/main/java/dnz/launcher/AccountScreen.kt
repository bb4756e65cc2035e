/*
 * Builds the Account screen and drives the Microsoft device-code sign-in. The top card depends on
 * the launch mode. Official mode lists the official launcher's accounts and marks the active one.
 * Direct mode shows the signed-in account, or the sign-in buttons, or the running device code, and
 * then the other saved accounts. A skin card below previews either a skin found through SkinFinder
 * or the current account's own skin. msSignIn puts the pending login in state.msLogin, which shows
 * DeviceCode and also serves as the token that cancelling or a newer sign-in revokes.
 */
package dnz.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Account screen: the official launcher's accounts, or the Microsoft sign-in and saved accounts; then the skin. */
@Composable
fun AccountScreen(state: LauncherState) {
    // The account lists are refreshed once each time the screen enters composition.
    LaunchedEffect(Unit) { refreshAccounts(state) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (state.launchMode == LaunchMode.Official) OfficialCard(state) else DirectCards(state)
        // found holds a skin picked in SkinFinder; while it is set, it takes the preview's place
        // instead of the account's own skin.
        var found by remember { mutableStateOf<FoundSkin?>(null) }
        // A counter bumped after a skin is applied; as a key of the produceState below, each bump
        // reloads the account's skin.
        var applied by remember { mutableStateOf(0) }
        val uuid = state.currentAccount?.uuid
        // Reloads whenever the current account's uuid or the applied counter changes; any failure
        // to load leaves the preview empty (null) instead of failing the screen.
        val own by produceState<LoadedSkin?>(null, uuid, applied) { value = runCatching { loadSkin(uuid) }.getOrNull() }
        SettingsCard("Skin") {
            Row {
                Box(Modifier.size(180.dp, 260.dp)) {
                    (found?.skin ?: own)?.let { PlayerModel(it, state.skinAnimation, Modifier.fillMaxSize()) }
                }
                Spacer(Modifier.width(16.dp))
                // SkinFinder gets the current pick, a setter for it, and a callback that bumps
                // applied so the own-skin preview is fetched again.
                SkinFinder(state, found, { found = it }, { applied++ }, Modifier.weight(1f))
            }
        }
    }
}

/**
 * The official launcher's accounts; this launcher can only switch between them, and adding one
 * happens in the official launcher.
 */
@Composable
private fun OfficialCard(state: LauncherState) {
    // Set by the add button and never cleared here, so the hint stays visible while this card
    // remains in composition.
    var hint by remember { mutableStateOf(false) }
    SettingsCard(state.t("acc.official_title"), state.t("account.official")) {
        if (state.officialAccounts.isEmpty()) Note(state.t("acc.none"))
        state.officialAccounts.forEach { acc ->
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A chip shows as selected when its localId equals the official launcher's
                // activeAccountLocalId.
                Chip(acc.name, acc.localId == state.activeOfficialId) { pickAccount(state, acc) }
                acc.username?.let { Spacer(Modifier.width(10.dp)); Note(it) }
            }
        }
        DnzButton(state.t("acc.add"), primary = false) {
            hint = true
            // Any failure to start the minecraft-launcher command is swallowed; the hint was
            // already set above, so it shows either way.
            runCatching { ProcessBuilder("minecraft-launcher").start() }
        }
        if (hint) Note(state.t("acc.add_hint"))
    }
}

/**
 * Direct mode: the signed-in account, the sign-in choices when there is none, the device-code
 * panel while a login runs, and then the other saved accounts.
 */
@Composable
private fun DirectCards(state: LauncherState) {
    SettingsCard(state.t("account.title")) {
        val acc = state.account
        if (acc != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                accountPersonIcon()
                Spacer(Modifier.width(8.dp))
                Text(acc.name, color = Dnz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // An offline account is the test account, so its note is shown under the name.
            if (acc.offline) Note(state.t("test_account.info"))
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DnzButton(state.t("acc.add_another"), primary = false) { state.scope.launch { msSignIn(state) } }
                DnzButton(state.t("sign_out"), primary = false) {
                    state.scope.launch {
                        // The test account skips MicrosoftAuth.signOut, which runs on the IO
                        // dispatcher before the state is cleared.
                        if (!acc.offline) withContext(Dispatchers.IO) { MicrosoftAuth.signOut() }
                        state.account = null
                        // wsLibrary and wsLibLoad are reset whenever the account changes, here and
                        // after a sign-in.
                        state.library.wsLibrary = null; state.library.wsLibLoad = 0
                        refreshAccounts(state)
                    }
                }
            }
        } else if (state.msLogin == null) {
            listOf("account.safe1", "account.safe2", "account.safe3").forEach { Note("• " + state.t(it)) }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DnzButton(state.t("sign_in")) { state.scope.launch { msSignIn(state) } }
                // The test account is offered only when DevBuild.fromSource is true.
                if (DevBuild.fromSource) DnzButton(state.t("test_account"), primary = false) {
                    val name = "Player"
                    // A name-based (MD5, type 3) UUID of "OfflinePlayer:" plus the name, with the
                    // dashes removed, giving 32 hex characters that are the same for the same name
                    // on every run.
                    val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString().replace("-", "")
                    // The empty access token reaches GameLauncher.launch, which puts "0" in its
                    // place.
                    state.account = Account(name, uuid, "", offline = true)
                    // afterSignIn is cleared before it is called, so it runs once; a callback it
                    // sets again is kept.
                    state.afterSignIn?.let { state.afterSignIn = null; it() }
                }
            }
            Spacer(Modifier.height(6.dp))
            Note(state.t("sign_in.info"))
            if (DevBuild.fromSource) Note(state.t("test_account.info"))
        }
        // This runs outside the if/else, so the device code also shows while adding another
        // account to one that is signed in.
        state.msLogin?.let { DeviceCode(state, it) }
    }
    // dnzOthers is only listed in direct mode, since this card lives in DirectCards.
    if (state.dnzOthers.isNotEmpty()) SettingsCard(state.t("acc.others")) {
        state.dnzOthers.forEach { other ->
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                accountPersonIcon()
                Spacer(Modifier.width(8.dp))
                Text(other.name, Modifier.weight(1f), color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                DnzButton(state.t("acc.use")) { pickAccount(state, other) }
                Spacer(Modifier.width(8.dp))
                DnzButton(state.t("acc.remove"), primary = false) {
                    state.scope.launch {
                        // The "dnz:" prefix is stripped from localId before removal, and a null
                        // localId becomes an empty string; the lists are refreshed afterwards.
                        withContext(Dispatchers.IO) { MicrosoftAuth.remove(other.localId.orEmpty().removePrefix("dnz:")) }
                        refreshAccounts(state)
                    }
                }
            }
        }
    }
}

/** The running device-code sign-in: the page was opened; the code on request. */
@Composable
private fun ColumnScope.DeviceCode(state: LauncherState, login: MsLogin) {
    // Keyed on login, so each new sign-in starts with the code hidden again.
    var showCode by remember(login) { mutableStateOf(false) }
    Spacer(Modifier.height(10.dp))
    Text(state.t("ms.browser"), color = Dnz.text, fontSize = 13.sp)
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), color = Dnz.accent, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Note(state.t("ms.waiting"))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DnzButton(state.t("ms.reopen"), primary = false) { browse(login.verificationUri) }
        // Cancel only clears msLogin; the running msSignIn then fails its identity check and
        // returns without a toast or dialog.
        DnzButton(state.t("cancel"), primary = false) { state.msLogin = null }
    }
    Spacer(Modifier.height(8.dp))
    // The code stays hidden behind a link until asked for, because msSignIn has already copied it
    // and opened the page.
    if (!showCode) {
        Text(state.t("ms.use_code"), Modifier.dnzClickable { showCode = true }, color = Dnz.accent, fontSize = 12.sp)
    } else {
        Note(state.t("ms.step1"))
        SelectionContainer {
            Text(login.userCode, color = Dnz.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
        }
        Note(state.t("ms.step2"))
        Note(login.verificationUri)
        Spacer(Modifier.height(6.dp))
        // Copies the code again before opening the page, so it can be pasted even if the clipboard
        // changed since the sign-in started.
        DnzButton(state.t("ms.open")) { copy(login.userCode); browse(login.verificationUri) }
    }
}

/**
 * Muted small text, used for hints and secondary lines throughout this file.
 */
@Composable
private fun Note(text: String) = Text(text, color = Dnz.muted, fontSize = 12.sp, lineHeight = 16.sp)

private fun copy(text: String) {
    // Any failure to reach the system clipboard is ignored.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

/**
 * The Microsoft device-code sign-in (Account screen, pill, and Play's sign-in): copies the code, opens the
 * page, waits for the approval, then makes the account current and runs [LauncherState.afterSignIn].
 */
internal suspend fun msSignIn(state: LauncherState) {
    // Declared outside runCatching so that, after a failure, the check below can tell whether
    // MicrosoftAuth.begin had already returned a login.
    var login: MsLogin? = null
    val result = runCatching {
        val l = withContext(Dispatchers.IO) { MicrosoftAuth.begin() }
        login = l
        // Putting the login in state.msLogin shows DeviceCode and makes it the token that Cancel
        // or a newer sign-in replaces.
        state.msLogin = l
        copy(l.userCode)
        browse(l.verificationUri)
        // The lambda reports whether this login is still the one in state.msLogin; Cancel setting
        // it to null, or a newer msSignIn storing its own, makes it false.
        withContext(Dispatchers.IO) { MicrosoftAuth.finish(l) { state.msLogin === l } }
    }
    // When begin itself failed, login is still null, so this check is skipped and the failure
    // reaches the dialog below.
    if (login != null && state.msLogin !== login) return  // cancelled, or another sign-in took over
    state.msLogin = null
    // A null account from finish ends quietly: the return leaves msSignIn without a toast, refresh
    // or dialog.
    result.onSuccess { acc ->
        if (acc == null) return
        state.account = acc
        // As on sign-out, the library's wsLibrary and wsLibLoad are reset when a new account
        // becomes current.
        state.library.wsLibrary = null; state.library.wsLibLoad = 0
        state.toast = state.t("ms.success").replace("%s", acc.name)
        refreshAccounts(state)
        // Same run-once handoff as the test account: the callback is cleared first, then called.
        state.afterSignIn?.let { state.afterSignIn = null; it() }
    }.onFailure { e ->
        val key = (e as? MicrosoftAuth.Failed)?.key ?: "ms.err.other"
        state.dialog = state.t("account.title") to state.t(key).replace("%s", e.message ?: e.toString())
    }
}
