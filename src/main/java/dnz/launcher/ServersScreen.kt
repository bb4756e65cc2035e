/*
 * Draws the Servers screen for the selected profile: a header with refresh and add, a row of
 * profile chips, an optional add form and a lazy list of ServerRow items. All of them read the
 * shared state.servers holder, whose list and per-address status map are filled by reload. Button
 * actions run in state.scope and update that holder. TextInput is the single-line field the add
 * form uses.
 */
package dnz.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The selected profile's server list (the game's multiplayer list) with status, add, remove and join. */
@Composable
fun ServersScreen(state: LauncherState) {
    val sv = state.servers
    val profile = state.profiles.getOrNull(state.selectedProfile) ?: return
    // Keyed on the folder, so picking another chip reruns it; the loadedFor check avoids
    // refetching a list already loaded for this profile.
    LaunchedEffect(profile.folder) { if (sv.loadedFor != profile.folder) reload(state) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(state.t("servers"), color = Dnz.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            DnzButton(state.t("servers.refresh"), primary = false, onClick = { state.scope.launch { reloadServersAction(state) } })
            DnzButton(state.t("servers.add"), onClick = { sv.adding = !sv.adding })
        }
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(state.t("servers.profile"), color = Dnz.muted, fontSize = 13.sp)
            // Choosing a chip changes selectedProfile, which yields a new profile above and so a
            // new LaunchedEffect key.
            state.profiles.forEachIndexed { i, p -> Chip(p.name, i == state.selectedProfile) { state.selectedProfile = i } }
        }
        Spacer(Modifier.height(12.dp))
        if (sv.adding) SettingsCard(state.t("servers.add_title")) {
            TextInput(sv.newName, state.t("servers.name")) { sv.newName = it }
            Spacer(Modifier.height(8.dp))
            TextInput(sv.newAddress, state.t("servers.address")) { sv.newAddress = it }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled only for a non-blank address, which is trimmed before it reaches
                // addServerCardAction.
                DnzButton(state.t("servers.save"), enabled = sv.newAddress.isNotBlank(), onClick = {
                    state.scope.launch { addServerCardAction(state, sv, profile, sv.newAddress.trim()) }
                })
                DnzButton(state.t("cancel"), primary = false, onClick = { sv.adding = false })
            }
        }
        // The hint sits above the list, which stays in the layout even when empty.
        if (sv.servers.isEmpty()) Text(state.t("servers.empty"), color = Dnz.muted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sv.servers) { s -> ServerRow(state, profile, s) }
        }
    }
}

@Composable
private fun ServerRow(state: LauncherState, profile: Profile, s: SavedServer) {
    // No entry yet means the ping is still running; an entry without a value means it failed;
    // otherwise status holds the answer.
    val result = state.servers.status[s.address]
    val status = result?.getOrNull()
    // The saved icon is decoded once per base64 string, not on every recomposition; an icon from
    // the ping replaces it when present.
    val saved = remember(s.iconBase64) { Servers.icon(s.iconBase64) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Dnz.surface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // FilterQuality.None scales the icon with nearest-neighbour sampling, so its pixels stay
        // sharp at 48 dp.
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(Dnz.surfaceHigh)) {
            (status?.icon ?: saved)?.let { Image(it, null, Modifier.fillMaxSize(), filterQuality = FilterQuality.None) }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.name, color = Dnz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(s.address, color = Dnz.muted, fontSize = 12.sp)
            }
            when {
                result == null -> Text(state.t("servers.pinging"), color = Dnz.muted, fontSize = 13.sp)
                status == null -> Text(state.t("servers.offline"), color = Dnz.danger, fontSize = 13.sp)
                else -> Text(status.motd, color = Dnz.text, fontSize = 13.sp, maxLines = 2)
            }
        }
        // Players, version and latency appear only after a successful ping.
        if (status != null) Column(horizontalAlignment = Alignment.End) {
            Text("${status.online}/${status.max}", color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("${status.version} · ${status.pingMs} ms", color = Dnz.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        DnzButton(state.t("servers.join"), onClick = {
            state.scope.launch {
                // The join check and file write run on the IO dispatcher. On success the toast
                // puts the server name in place of %s before play starts the game. Otherwise a
                // dialog says the game is open.
                if (withContext(Dispatchers.IO) { joinServerOk(profile, s) }) {
                    state.toast = state.t("servers.joining").replace("%s", s.name)
                    play(state)
                } else state.dialog = state.t("servers") to state.t("servers.game_open")
            }
        })
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(Dnz.surfaceHigh).dnzClickable {
                // Removal runs only once the confirmation is accepted, its callback launching the
                // action in state.scope.
                state.confirm = Confirm(
                    state.t("servers.remove.title"), state.t("servers.remove.body").replace("%s", s.name), state.t("lib.remove"),
                ) { state.scope.launch { removeServerAction(state, profile, s) } }
            },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Delete, null, Modifier.size(18.dp), tint = Dnz.muted) }
    }
}

/** A one-line text field with a hint shown while it is empty. */
@Composable
internal fun TextInput(
    value: String, hint: String, modifier: Modifier = Modifier.fillMaxWidth(), background: Color = Dnz.background,
    onChange: (String) -> Unit,
) {
    // The hint is drawn first and the field over it in the same Box, so the hint shows only while
    // the value is empty.
    Box(
        modifier.height(38.dp).clip(RoundedCornerShape(10.dp)).background(background)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) Text(hint, color = Dnz.muted, fontSize = 13.sp)
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = Dnz.text, fontSize = 13.sp), cursorBrush = SolidColor(Dnz.accent),
        )
    }
}
