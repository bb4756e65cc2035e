/*
 * Draws the Workshop tab in two views. The browse view filters the Workshop catalogue by search
 * text and type. The library view lists the catalogue items whose ids the signed-in player has
 * saved. The catalogue loads once into local state. The library lives in state.library, where
 * wsLibLoad drives loading and reloading through a LaunchedEffect. save updates the library at
 * once, before writing to the cloud. WorkshopRow draws one item, calls save to add or remove its
 * id, and installs it through Dnz.useWorkshopTheme.
 */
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Mods screen's Workshop: the theme catalogue and the player's cloud library.
 * wsLibLoad: 0 = to load, 1 = loading, 2 = loaded (wsLibrary null = the sign-in was refused), 3 = failed.
 */
@Composable
fun WorkshopTab(state: LauncherState) {
    val lib = state.library
    // Null until the catalogue request finishes. If the request fails, items stays null and failed
    // is set instead.
    var items by remember { mutableStateOf<List<Workshop.Item>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var libraryTab by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var themesOnly by remember { mutableStateOf(false) }
    // Recomputed only when the account changes, so signing in or out re-evaluates whether the
    // library can sync.
    val signedIn = remember(state.account) { Workshop.canSync }
    // Keyed on Unit, so the catalogue is fetched once each time the tab enters composition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { Workshop.catalog() } }
            .onSuccess { items = it }.onFailure { failed = true }
    }
    // Re-runs whenever the sign-in or the load state changes. Signing out clears the library and
    // resets it to 0. A 0 (first visit, retry or failed save) starts one load, and the state is
    // set to 1 first so the next run does not start a second load.
    LaunchedEffect(signedIn, lib.wsLibLoad) {
        if (!signedIn) { lib.wsLibrary = null; lib.wsLibLoad = 0 }
        else if (lib.wsLibLoad == 0) {
            lib.wsLibLoad = 1
            // Launched in state.scope, not in the effect's own scope. Setting wsLibLoad to 1
            // restarts this effect, and that restart would cancel a load started inside it.
            state.scope.launch {
                withContext(Dispatchers.IO) { runCatching { Workshop.library() } }
                    .onSuccess { lib.wsLibrary = it; lib.wsLibLoad = 2 }.onFailure { lib.wsLibLoad = 3 }
            }
        }
    }
    // The saved ids count only when signed in and fully loaded. Otherwise saved is null, which
    // hides the add and remove buttons and empties the library view.
    val saved = lib.wsLibrary.takeIf { signedIn && lib.wsLibLoad == 2 }
    // Shown at once, so quick adds build on each other; a failed save reloads the cloud's list.
    fun save(ids: List<String>) = state.scope.launch {
        lib.wsLibrary = ids
        // After a failed save, the list set above stays on screen until the reload started by
        // wsLibLoad = 0 replaces it with the cloud's.
        if (!withContext(Dispatchers.IO) { Workshop.saveLibrary(ids) }) { state.toast = state.t("ws.not_saved"); lib.wsLibLoad = 0 }
    }

    Column(Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip(state.t("ws.browse"), !libraryTab) { libraryTab = false }
            Chip(state.t("ws.library"), libraryTab) { libraryTab = true }
            // The upload chip never shows as selected; tapping it only opens a notice dialog.
            Chip(state.t("ws.upload"), false) { state.dialog = state.t("ws.upload_title") to state.t("ws.upload_soon") }
            Spacer(Modifier.weight(1f))
            // Shown while a Workshop theme is applied; pickAccent(null) goes back to the default
            // look.
            if (Dnz.workshopId != null) DnzButton(state.t("ws.default"), primary = false, onClick = { Dnz.pickAccent(null) })
        }
        Spacer(Modifier.height(10.dp))
        if (!libraryTab) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextInput(query, state.t("ws.search"), Modifier.weight(1f), Dnz.surface) { query = it }
            Chip(state.t("ws.all"), !themesOnly) { themesOnly = false }
            Chip(state.t("ws.themes"), themesOnly) { themesOnly = true }
        }
        Spacer(Modifier.height(10.dp))
        val q = query.trim()
        // The library view keeps catalogue items whose id is saved and ignores the search and type
        // filters; saved ids missing from the catalogue are not shown. The browse view needs type
        // "theme" when themesOnly is set, and the trimmed query must appear, ignoring case, in the
        // name, author or either description. An empty query matches every item.
        val shown = items.orEmpty().filter {
            if (libraryTab) saved?.contains(it.id) == true
            else (!themesOnly || it.type == "theme") &&
                listOf(it.name, it.author, it.description, it.descriptionTr.orEmpty()).any { s -> s.contains(q, true) }
        }
        // The first match wins, so errors and loading outrank an empty list. For example, in the
        // library view with the catalogue loaded but wsLibLoad at 1, the text is ws.loading rather
        // than ws.empty_lib. A library that is loaded but null means the sign-in was refused.
        val message = when {
            libraryTab && !signedIn -> "ws.signin"
            libraryTab && lib.wsLibLoad == 3 -> "ws.lib_error"
            libraryTab && lib.wsLibLoad == 2 && saved == null -> "ws.relogin"
            failed -> "ws.error"
            items == null || libraryTab && lib.wsLibLoad < 2 -> "ws.loading"
            shown.isEmpty() -> if (libraryTab) "ws.empty_lib" else "ws.empty"
            else -> null
        }
        if (message != null) {
            Text(state.t(message), color = Dnz.muted, fontSize = 13.sp)
            // Retry sets wsLibLoad back to 0, which makes the LaunchedEffect above load the
            // library again.
            if (message == "ws.lib_error") DnzButton(state.t("lib.retry"), primary = false, onClick = { lib.wsLibLoad = 0 })
        } else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by item id, so each row keeps its identity as the filter changes.
            items(shown, key = { it.id }) { item ->
                WorkshopRow(state, item, saved, libraryTab, ::save)
            }
        }
    }
}

/** One theme: its colours, name, author and description, and what can be done with it. */
@Composable
private fun WorkshopRow(state: LauncherState, item: Workshop.Item, saved: List<String>?, libraryTab: Boolean, save: (List<String>) -> Unit) {
    // Items without colours draw nothing here, although they still count toward shown, so they can
    // hide the empty message.
    val c = item.colors ?: return
    Row(
        Modifier.card().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.clip(RoundedCornerShape(8.dp))) {
            // The preview strip is four 14.dp bars, one each for background, surface, accent and
            // accent2, clipped together to rounded corners.
            listOf(c.background, c.surface, c.accent, c.accent2).forEach { Box(Modifier.size(14.dp, 44.dp).background(Color(it))) }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Dnz.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(state.t("ws.by").replace("%s", item.author), color = Dnz.muted, fontSize = 12.sp)
            // The Turkish UI uses the Turkish description when there is one, and the default
            // description otherwise.
            val description = if (state.language == Lang.TR) item.descriptionTr ?: item.description else item.description
            Text(description, color = Dnz.text, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                // No library button is shown without a loaded library. In the library view each
                // row can be removed. In the browse view saved items show a disabled marker and
                // the others can be added. saved - item.id and saved + item.id build new lists
                // that are passed to save.
                saved == null -> {}
                libraryTab -> DnzButton(state.t("ws.remove"), primary = false, onClick = { save(saved - item.id) })
                item.id in saved -> DnzButton(state.t("ws.in_library"), primary = false, enabled = false, onClick = {})
                else -> DnzButton(state.t("ws.add"), primary = false, onClick = { save(saved + item.id) })
            }
            if (Dnz.workshopId == item.id) DnzButton(state.t("ws.installed"), enabled = false, onClick = {})
            else DnzButton(state.t("ws.install"), onClick = {
                Dnz.useWorkshopTheme(item.id, c)
                state.toast = state.t("ws.applied").replace("%s", item.name)
            })
        }
    }
}
