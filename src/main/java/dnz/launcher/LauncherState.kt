package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/** The UI's memory of the launcher — observable state plus everything UI code reads and writes. */
class LauncherState {
    /**
     * MainScope runs on Dispatchers.Main with a SupervisorJob, so one failing child does not
     * cancel the others.
     */
    val scope: CoroutineScope = MainScope()

    var screen by mutableStateOf(Screen.Home)
    private var languageState by mutableStateOf(Lang.EN)
    // Changing the language also switches the shared string table.
    var language: Lang
        get() = languageState
        set(value) {
            languageState = value
            Strings.currentLang = value
        }
    var version by mutableStateOf("26.3")
    var ramGb by mutableStateOf(4.0f)
    var editingProfile by mutableStateOf<Int?>(null)
    var deletingProfile by mutableStateOf<Int?>(null)
    var logsProfile by mutableStateOf<Profile?>(null)
    var launchMode by mutableStateOf(LaunchMode.Official)

    // ── account ── signed-out is the default.
    var account by mutableStateOf<Account?>(null)
    var msLogin by mutableStateOf<MsLogin?>(null)
    val accountName get() = account?.name

    // Accounts of the official launcher; assigning a fresh list recomposes everything that reads it.
    var officialAccounts by mutableStateOf<List<McAccount>>(emptyList())
    var activeOfficialId by mutableStateOf<String?>(null)

    // The account the header pill shows and the launch identity describes. Mode decides which
    // source wins: the DNZ account in direct mode, otherwise the active official account.
    val currentAccount: McAccount?
        get() = if (launchMode == LaunchMode.Direct && account != null) dnzAccount
                else officialAccounts.firstOrNull { it.localId == activeOfficialId }
                    ?: officialAccounts.firstOrNull()
    /**
     * Dashes are stripped so this uuid has the same form as the entries built in refreshAccounts.
     */
    private val dnzAccount: McAccount?
        get() = account?.let { McAccount(it.name, it.uuid.replace("-", ""), null, null) }

    // Other DNZ accounts known to MicrosoftAuth, offered by the switcher.
    var dnzOthers by mutableStateOf<List<McAccount>>(emptyList())

    // Everything selectable: official accounts, the DNZ account in direct mode, then other DNZ accounts.
    val switchableAccounts: List<McAccount>
        get() = officialAccounts + listOfNotNull(dnzAccount.takeIf { launchMode == LaunchMode.Direct }) + dnzOthers

    suspend fun refreshAccounts() {
        // Files are read on the IO dispatcher; the state fields are assigned after returning to
        // the caller's context.
        val off = withContext(Dispatchers.IO) { Accounts.readOfficial() }
        officialAccounts = off.accounts
        activeOfficialId = off.activeLocalId
        dnzOthers = withContext(Dispatchers.IO) { MicrosoftAuth.otherAccounts() }
            .map { McAccount(it.name, it.uuid.replace("-", ""), "dnz:${it.uuid}", null) }
    }

    // DNZ targets sign in through MicrosoftAuth and switch to direct mode; official targets
    // switch the official launcher's active account and switch to official mode.
    suspend fun switchAccount(target: McAccount) {
        // Only entries with a localId can be switched to, so the DNZ account built by dnzAccount,
        // which has none, is ignored here.
        val id = target.localId ?: return
        if (id.startsWith("dnz:")) {
            val signedIn = withContext(Dispatchers.IO) {
                runCatching { MicrosoftAuth.switchTo(id.removePrefix("dnz:")) }
            }
            // Refresh runs whether or not the sign-in worked, so the switcher's lists match
            // MicrosoftAuth after any attempt.
            refreshAccounts()
            signedIn.onSuccess { acc ->
                // The library's ws fields are reset whenever the DNZ account changes.
                library.wsLibrary = null; library.wsLibLoad = 0
                if (acc != null) {
                    account = acc
                    launchMode = LaunchMode.Direct
                    toast = t("acc.switched").replace("%s", acc.name)
                } else {
                    account = null   // no usable sign-in left: back to the signed-out state
                    dialog = t("acc.switch_failed.title") to t("acc.relogin")
                }
            }.onFailure {
                dialog = t("acc.switch_failed.title") to (it.message ?: it.toString())
            }
            return
        }
        val ok = withContext(Dispatchers.IO) { Accounts.switchOfficial(target) }
        if (!ok) {
            dialog = t("acc.switch_failed.title") to t("acc.switch_failed.body"); return
        }
        refreshAccounts()
        // Read before the assignment below, so the toast mentions a mode change only when the mode
        // actually changed.
        val needMode = launchMode != LaunchMode.Official
        launchMode = LaunchMode.Official
        // With launch mode Direct beforehand, the toast is the switched text followed by a space
        // and the mode-changed text.
        toast = t("acc.switched").replace("%s", target.name) +
            if (needMode) " " + t("acc.mode_changed") else ""
    }
    // A message box's title and body; null when none is shown.
    var dialog by mutableStateOf<Pair<String, String>?>(null)
    // A yes/no confirmation; null when none is shown.
    var confirm by mutableStateOf<Confirm?>(null)
    var toast by mutableStateOf<String?>(null)

    val library = LibraryState()

    val imports = ImportState()
    val servers = ServersState()
    var autoBusy by mutableStateOf(false)
    var startWithWindows by mutableStateOf(Autostart.isEnabled())
    var autoResult by mutableStateOf<AutoTune.Result?>(null)
    var macAutoDone by mutableStateOf(false)
    var mojangNoticeHidden by mutableStateOf(false)
    var mojangNoticeClosed by mutableStateOf(false)
    // Default on.
    var skinAnimation by mutableStateOf(true)
    var setupDone by mutableStateOf(false)

    // What happens after a successful sign-in.
    var afterSignIn: (() -> Unit)? = null

    var lastVersion by mutableStateOf<String?>(null)
    var hadSettings = false
    // The post-update changelog range. null = none pending.
    var changelogFrom by mutableStateOf<String?>(null)
    var changelogTo: String? = null

    // ── transient workspace state ── driven by the body area.
    var busy by mutableStateOf(false)
    var status by mutableStateOf<String?>(null)   // null = no active task shown
    var progress by mutableStateOf(0f)
    var gameRunning by mutableStateOf(false)

    // ── content: game versions ──
    val versions = Versions.all

    val profiles: SnapshotStateList<Profile> = mutableStateListOf(
        Profile("DNZ PvP", "26.3", "DNZ Client + Sodium"),
        Profile("DNZ Survival", "26.2", "DNZ Client + Sodium + Mod Menu")
    )
    /**
     * Index into profiles, starting at the first entry.
     */
    var selectedProfile by mutableStateOf(0)

    fun t(key: String) = Strings.get(language, key)
    // A profile's own RAM setting wins over the global one.
    fun ramFor(profile: Profile): Int = profile.ramGb ?: ramGb.toInt()
    /**
     * Kept after every property initializer: placed earlier, those initializers would overwrite
     * what was loaded.
     */
    init { Settings.load(this) }
}
