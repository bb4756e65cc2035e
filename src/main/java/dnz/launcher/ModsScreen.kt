package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val categories = listOf(
    "optimization", "utility", "decoration", "adventure", "equipment", "game-mechanics", "library", "magic", "management",
    "mobs", "social", "storage", "technology", "transportation", "worldgen", "food", "economy", "minigame",
)

/** The Mods screen: find and install mods, resource packs and modpacks, and manage the profile's mods. */
@Composable
fun ModsScreen(state: LauncherState) {
    val lib = state.library
    val profile = state.profiles.getOrNull(state.selectedProfile) ?: return
    // What the profile has, scanned again after every change (the list stays while it rescans).
    LaunchedEffect(profile) { lib.installed = null }
    LaunchedEffect(profile, lib.scans) {
        val (list, packs) = withContext(Dispatchers.IO) {
            runCatching { scanInstalled(profile, true) }.getOrDefault(emptyList()) to
                Library.readSources(Library.packsDir(profile)).values.map { it.projectId }
        }
        lib.installed = list
        lib.installedIds = list.mapNotNull { it.projectId }.toSet() + packs
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Text(state.t("mods"), Modifier.weight(1f), Dnz.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Muted(state.t("lib.profile"), size = 13)
            Picker("${profile.name} · ${profile.version}", state.profiles.map { "${it.name} · ${it.version}" }) {
                state.selectedProfile = it
                lib.page = null
            }
            Spacer(Modifier.width(8.dp))
            Chip(state.t("lib.discover"), !lib.installedTab) { lib.installedTab = false }
            Chip(state.t("lib.installed_tab"), lib.installedTab) { lib.installedTab = true }
        }
        lib.busy?.let { Text(it, Modifier.padding(top = 8.dp), Dnz.accent, fontSize = 13.sp) }
        Spacer(Modifier.height(12.dp))
        val page = lib.page
        when {
            lib.installedTab -> InstalledTab(state, profile)
            page != null -> ModPage(state, profile, page)
            else -> Discover(state, profile)
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Discover(state: LauncherState, profile: Profile) {
    val lib = state.library
    val mc = profile.version
    val scope = rememberCoroutineScope()
    var cfChecked by remember { mutableStateOf(CurseForge.ready) }
    LaunchedEffect(lib.curseForge) {
        if (lib.curseForge && !CurseForge.ready) withContext(Dispatchers.IO) { CurseForge.check() }
        cfChecked = true
    }
    val category = lib.category
    // A fresh list per new search, so it starts at its top instead of keeping an earlier hit in view.
    val listState = remember(lib.searches) { LazyListState() }
    LaunchedEffect(lib.query, lib.kind, category, lib.sort, lib.curseForge, mc) {
        if (lib.kind == Kind.Workshop) return@LaunchedEffect
        delay(300)
        if (category != null) searchModCategory(lib, mc) else search(lib, mc, false)
    }
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Chip(state.t("lib.link.modrinth"), !lib.curseForge) { lib.curseForge = false }
        Chip(state.t("lib.link.curseforge"), lib.curseForge) { lib.curseForge = true; lib.category = null }
        if (lib.kind != Kind.Workshop) {
            val hint = when (lib.kind) { Kind.Packs -> "mods.search_packs"; Kind.Modpacks -> "mods.search_modpacks"; else -> "mods.search" }
            TextInput(lib.query, state.t(if (lib.curseForge) hint.replace("search", "search_cf") else hint), Modifier.weight(1f), Dnz.surface) {
                lib.query = it
            }
            val sorts = Modrinth.Sort.values()
            Picker(state.t("lib.sort") + ": " + state.t("sort." + lib.sort.index), sorts.map { state.t("sort." + it.index) }) { lib.sort = sorts[it] }
        }
    }
    Spacer(Modifier.height(8.dp))
    // Kinds, then the categories (Modrinth mods only), scrolled sideways with the mouse wheel.
    val rowState = rememberLazyListState()
    val kinds = Kind.values().toList()
    val cats = if (lib.curseForge) emptyList() else categories
    LazyRow(
        Modifier.fillMaxWidth().onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { e ->
            val change = e.changes.first()
            scope.launch { scrollRowBy(rowState, change) }
            change.consume()
        },
        rowState, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        items(kinds.size, KindItemsKey({ it.name }, kinds), KindItemsContentType(KindItemsDefaultContentType, kinds)) {
            KindItemContent(kinds, state, lib)(this, it)
        }
        if (cats.isNotEmpty()) item { modsScreenDivider() }
        items(cats.size, CategoryItemsKey({ "cat.$it" }, cats), CategoryItemsContentType(CategoryItemsDefaultContentType, cats)) {
            CategoryItemContent(cats, state, lib)(this, it)
        }
        item { modsScreenSpacer() }
    }
    Spacer(Modifier.height(10.dp))
    if (lib.kind == Kind.Workshop) return WorkshopTab(state)
    val cf = lib.curseForge && lib.kind != Kind.Modpacks
    val note = when {
        cf && cfChecked && !CurseForge.ready -> state.t("lib.cf_not_ready")
        lib.loading && lib.results.isEmpty() -> state.t("mods.searching")
        lib.error -> state.t("mods.error")
        lib.results.isEmpty() -> state.t("lib.no_results")
        else -> null
    }
    if (cf && !CurseForge.searchAllowed) Muted(state.t("lib.cf_lists"), Modifier.padding(bottom = 8.dp))
    if (note != null) return Muted(note, size = 13)
    val count = when (lib.kind) { Kind.Packs -> "lib.results_packs"; Kind.Modpacks -> "lib.results_modpacks"; else -> "lib.results" }
    Text(state.t(count).replace("%s", "%,d".format(lib.total)), Modifier.padding(bottom = 8.dp), color = Dnz.muted, fontSize = 12.sp)
    val hits: List<Any?> = lib.results
    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(hits.size, ModItemsKey({ (it as Modrinth.Hit).id }, hits), ModItemsContentType(ModItemsDefaultContentType, hits)) {
            HitRow(state, profile, hits[it] as Modrinth.Hit)
        }
        if (lib.results.size < lib.total) item {
            DnzButton(state.t("lib.load_more"), primary = false, enabled = !lib.loading) { scope.launch { search(lib, mc, true) } }
        }
    }
}

@Composable
private fun HitRow(state: LauncherState, profile: Profile, hit: Modrinth.Hit) {
    val lib = state.library
    val pack = lib.kind == Kind.Packs
    // By the kind searched.
    val modpack = lib.kind == Kind.Modpacks
    Row(
        Modifier.card()
            .then(if (modpack) Modifier else Modifier.dnzClickable { lib.page = hit }).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage.Show(hit.icon, Modifier.size(48.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(hit.title, color = Dnz.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                val tag = if (modpack) "lib.modpack_tag" else if (pack) "lib.pack_tag" else null
                tag?.let { Text(state.t(it), color = Dnz.accent3, fontSize = 12.sp) }
                if (hit.id in lib.installedIds) Text(state.t("lib.installed_badge"), color = Dnz.success, fontSize = 12.sp)
            }
            Muted(state.t("lib.by").replace("%s", hit.author) + "  •  %,d ".format(hit.downloads) + state.t("mods.downloads"))
            Text(hit.description, color = Dnz.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (modpack) DnzButton(state.t("lib.modpack_install"), enabled = lib.busy == null) { installModpack(state, hit) }
        else DnzButton(state.t("mods.install"), enabled = lib.busy == null) { install(state, profile, listOf(hit.id to null), pack) }
    }
}

@Composable
private fun ModPage(state: LauncherState, profile: Profile, hit: Modrinth.Hit) {
    val lib = state.library
    val mc = profile.version
    val pack = lib.kind == Kind.Packs
    val cf = CurseForge.isCf(hit.id)
    var tries by remember { mutableStateOf(0) }
    var all by remember(hit.id) { mutableStateOf(false) }
    val data by produceState<Result<Pair<Modrinth.Project, List<Modrinth.Version>>>?>(null, hit.id, mc, tries) {
        value = null
        value = runCatching {
            withContext(Dispatchers.IO) {
                if (cf) CurseForge.project(hit.id) to CurseForge.versions(hit.id, mc, pack)
                else Modrinth.project(hit.id) to Modrinth.versions(hit.id, mc, pack)
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        DnzButton(state.t("lib.back"), primary = false) { lib.page = null }
        val result = data
        if (result == null) return@Column Muted(state.t("lib.page_loading"), size = 13)
        val (p, versions) = result.getOrElse {
            Muted(state.t("lib.page_error"), size = 13)
            DnzButton(state.t("lib.retry")) { tries++ }
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RemoteImage.Show(p.icon, Modifier.size(72.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(p.title, color = Dnz.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Muted(state.t("lib.by").replace("%s", p.author ?: hit.author) + "  •  %,d ".format(p.downloads) +
                    state.t("mods.downloads") + "  •  %,d ".format(p.follows) + state.t("lib.followers"))
                Text(p.description, color = Dnz.text, fontSize = 13.sp)
            }
            if (versions.isEmpty()) Text(state.t("lib.unavailable").replace("%s", mc), color = Dnz.danger, fontSize = 13.sp)
            else DnzButton(state.t("mods.install"), enabled = lib.busy == null) { install(state, profile, listOf(hit.id to null), pack) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("lib.link.source" to p.source, "lib.link.issues" to p.issues, "lib.link.wiki" to p.wiki, "lib.link.discord" to p.discord,
                (if (cf) "lib.link.curseforge" else "lib.link.modrinth") to p.page)
                .forEach { (key, url) -> url?.let { Chip(state.t(key), false) { browse(it) } } }
        }
        if (p.gallery.isNotEmpty()) {
            Text(state.t("lib.gallery"), color = Dnz.text, fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(p.gallery.size) { i ->
                    RemoteImage.Show(p.gallery[i].url, Modifier.size(240.dp, 135.dp))
                }
            }
        }
        Text(state.t("lib.description"), color = Dnz.text, fontWeight = FontWeight.Bold)
        Text(p.body.replace(Regex("<[^>]+>|\\*\\*|__"), "").replace(Regex("(?m)^#+ *"), "").trim(), color = Dnz.text, fontSize = 13.sp)
        DnzButton(state.t(if (cf) "lib.read_more_cf" else "lib.read_more"), primary = false) { browse(p.page) }
        Text(state.t("lib.versions").replace("%s", mc), color = Dnz.text, fontWeight = FontWeight.Bold)
        (if (all) versions else versions.take(5)).forEach { v ->
            Row(
                Modifier.card().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(v.name, color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Muted("${v.number}  •  ${v.date.take(10)}")
                }
                Text(state.t("lib." + v.type), Modifier.padding(horizontal = 12.dp), if (v.type == "release") Dnz.success else Dnz.accent, fontSize = 12.sp)
                DnzButton(state.t("mods.install"), primary = false, enabled = lib.busy == null) {
                    install(state, profile, listOf(hit.id to v), pack)
                }
            }
        }
        if (!all && versions.size > 5) DnzButton(state.t("lib.more_versions").replace("%s", "${versions.size}"), primary = false) { all = true }
    }
}

@Composable
private fun InstalledTab(state: LauncherState, profile: Profile) {
    val lib = state.library
    val list = lib.installed
    val updates = list.orEmpty().filter { it.update != null && it.projectId != null }
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Muted(
            state.t("lib.count").replace("%s", "${list?.size ?: 0}").replace("%a", "${list.orEmpty().count { it.enabled }}"),
            Modifier.weight(1f), 13,
        )
        if (updates.isNotEmpty()) DnzButton(state.t("lib.update_all").replace("%s", "${updates.size}"), enabled = lib.busy == null) {
            install(state, profile, updates.map { it.projectId!! to it.update }, false)
        }
        DnzButton(state.t("lib.refresh"), primary = false) { lib.scans++ }
        DnzButton(state.t("lib.open_folder"), primary = false) {
            val dir = Library.modsDir(profile).apply { mkdirs() }
            Thread { runCatching { Desktop.getDesktop().open(dir) } }.start()
        }
    }
    if (list == null || list.isEmpty()) return Muted(state.t(if (list == null) "lib.scanning" else "lib.empty"), size = 13)
    val items: List<Any?> = list
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size, ModItemsKey({ (it as Library.Installed).file.name }, items), ModItemsContentType(ModItemsDefaultContentType, items)) {
            InstalledRow(state, profile, items[it] as Library.Installed)
        }
    }
}

@Composable
private fun InstalledRow(state: LauncherState, profile: Profile, m: Library.Installed) {
    val lib = state.library
    Row(
        Modifier.card().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage.Show(m.iconUrl, Modifier.size(40.dp))
        Column(Modifier.weight(1f)) {
            Text(m.title, color = if (m.enabled) Dnz.text else Dnz.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Muted(
                listOfNotNull(
                    m.versionNumber ?: m.file.name, state.t("lib.bundled").takeIf { m.bundledInZip },
                    state.t("lib.not_on_modrinth").takeIf { m.projectId == null },
                    m.update?.let { state.t("lib.update_to").replace("%s", it.number) },
                ).joinToString("  •  "),
            )
        }
        val update = m.update
        if (update != null && m.projectId != null) DnzButton(state.t("lib.update"), enabled = lib.busy == null) {
            install(state, profile, listOf(m.projectId to update), false)
        }
        Toggle(m.enabled) {
            state.scope.launch {
                val f = m.file
                val ok = withContext(Dispatchers.IO) { f.renameTo(if (m.enabled) File(f.path + ".disabled") else File(f.path.removeSuffix(".disabled"))) }
                state.toast = if (!ok) state.t("lib.toggle_failed")
                    else state.t(if (m.enabled) "lib.disabled_toast" else "lib.enabled_toast").replace("%s", m.title) + restartNote(state, profile)
                lib.scans++
            }
        }
        DnzButton(state.t("lib.remove"), primary = false) {
            state.confirm = Confirm(
                state.t("lib.remove_confirm.title"), state.t("lib.remove_confirm.body").replace("%s", m.title), state.t("lib.remove"),
            ) {
                state.scope.launch {
                    if (withContext(Dispatchers.IO) { m.file.delete() }) state.toast = state.t("lib.removed").replace("%s", m.title) + restartNote(state, profile)
                    lib.scans++
                }
            }
        }
    }
}

/** A chip that opens a menu of [options]; [onPick] gets the chosen index. */
@Composable
private fun Picker(label: String, options: List<String>, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Chip(label, false) { open = true }
        DropdownMenu(open, { open = false }, Modifier.background(Dnz.surfaceHigh)) {
            options.forEachIndexed { i, o ->
                DropdownMenuItem({ Text(o, color = Dnz.text, fontSize = 13.sp) }, { open = false; onPick(i) })
            }
        }
    }
}

internal fun Modifier.card() = fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Dnz.surface)

@Composable
private fun Muted(text: String, modifier: Modifier = Modifier, size: Int = 12) = Text(text, modifier, Dnz.muted, fontSize = size.sp)

private fun restartNote(state: LauncherState, profile: Profile) = if (GameLauncher.isRunning(profile)) " " + state.t("lib.restart") else ""

internal fun browse(url: String) {
    Thread { runCatching { Desktop.getDesktop().browse(URI(url)) } }.start()
}

/** Installs each (project, version) in turn (null = the newest fitting one), with a toast per success; stops at a failure. */
private fun install(state: LauncherState, profile: Profile, jobs: List<Pair<String, Modrinth.Version?>>, pack: Boolean) {
    val lib = state.library
    state.scope.launch {
        lib.busy = state.t("lib.installing")
        for ((id, version) in jobs) {
            val r = runCatching {
                withContext(Dispatchers.IO) {
                    if (pack) installPack(profile, id, version) { lib.busy = it } else installMod(profile, id, version) { lib.busy = it }
                }
            }.getOrElse {
                state.dialog = state.t("lib.install_failed") to (it.message ?: it.toString())
                break
            }
            state.toast = state.t(if (pack) "lib.pack_installed" else "lib.installed_toast").replace("%s", r.title).replace("%p", profile.name) +
                (if (r.deps.isEmpty()) "" else " " + state.t("lib.deps") + " " + r.deps.joinToString()) + restartNote(state, profile)
        }
        lib.busy = null
        lib.scans++
    }
}

/** Installs a modpack as a new profile, which is then selected (and saved with the settings). */
private fun installModpack(state: LauncherState, hit: Modrinth.Hit) {
    val lib = state.library
    val taken = state.profiles.map { it.folder }
    state.scope.launch {
        lib.busy = state.t("lib.installing")
        runCatching {
            withContext(Dispatchers.IO) { Modpacks.install(hit.id, hit.title, LibraryState.packVersions, taken) { lib.busy = "${hit.title}: $it" } }
        }.onSuccess { r ->
            state.profiles.add(r.profile)
            state.selectedProfile = state.profiles.lastIndex
            state.dialog = state.t("lib.modpack_made") to state.t("lib.modpack_done").replace("%s", r.profile.name).replace("%n", "${r.files}")
        }.onFailure { state.dialog = state.t("lib.install_failed") to (it.message ?: it.toString()) }
        lib.busy = null
    }
}
