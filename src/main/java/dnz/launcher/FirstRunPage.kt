/*
 * Runs the first-start page: the user picks a game version, sees search results for it, and
 * installs it. Changing the version restarts a background search, whose Result decides between a
 * searching line, an error, or the list. Install finds or adds a profile for that version, selects
 * it, and runs installPageStep on the IO dispatcher with two state holders that it fills with step
 * text and progress. Success sets state.setupDone and failure shows an error line. While
 * installing, the version chips and the button are frozen.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

/** First start: pick a version, see its most downloaded mods, install the base mods, then on to Home. */
@Composable
fun FirstRunPage(state: LauncherState) {
    // Kept as a MutableState object instead of a delegate because profileSearch receives the
    // holder itself. It starts from the selected profile's version; getOrNull covers an index out
    // of range, and then the first of Versions.all is used.
    val version = remember { mutableStateOf(state.profiles.getOrNull(state.selectedProfile)?.version ?: Versions.all.first()) }
    var hits by remember { mutableStateOf<Result<Modrinth.SearchPage>?>(null) }
    LaunchedEffect(version.value) {
        // Clearing hits first shows the searching text while the new search runs; a version change
        // restarts this effect and cancels the previous search.
        hits = null
        hits = withContext(Dispatchers.IO) { runCatching { profileSearch(version) } }
    }
    // Both holders are passed as objects to installPageStep, which writes the step text and the
    // 0..1 progress into them; the indicator below reads them.
    val step = remember { mutableStateOf("") }
    val value = remember { mutableStateOf(0f) }
    var installing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize()) {
        firstRunSetupBackground()
        Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 28.dp)) {
            Text(state.t("hero.title"), color = Dnz.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(state.t("hero.subtitle"), color = Dnz.muted, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))
            Text(state.t("version"), color = Dnz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clicks are ignored while installing, so the version cannot change under a
                // running install.
                Versions.all.forEach { v -> Chip(v, v == version.value) { if (!installing) version.value = v } }
            }
            Spacer(Modifier.height(20.dp))
            Text(state.t("sort.downloads"), color = Dnz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Box(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Dnz.surface).padding(12.dp)) {
                val page = hits
                when {
                    page == null -> Text(state.t("mods.searching"), color = Dnz.muted)
                    // A failed search shows the error text plus the exception's message, which is
                    // empty when there is none.
                    page.isFailure -> Text(
                        state.t("mods.error") + "\n" + page.exceptionOrNull()?.message.orEmpty(), color = Dnz.muted,
                    )
                    else -> LazyColumn {
                        // Rows are keyed by hit id, so the list keeps each row's identity when a
                        // new page arrives.
                        items(page.getOrThrow().hits, key = { it.id }) { hit ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(hit.title, color = Dnz.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    Text(hit.description, color = Dnz.muted, fontSize = 12.sp, maxLines = 1)
                                }
                                Text("${hit.downloads} ${state.t("mods.downloads")}", color = Dnz.muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            if (installing) {
                Text(step.value, color = Dnz.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { value.value }, modifier = Modifier.fillMaxWidth(),
                    color = Dnz.accent, trackColor = Dnz.surfaceHigh,
                )
                Spacer(Modifier.height(10.dp))
            }
            error?.let { Text(it, color = Dnz.danger, fontSize = 13.sp); Spacer(Modifier.height(10.dp)) }
            // The first profile with the chosen version v is reused; if there is none,
            // Profile("Minecraft v", v) is appended. Either way it becomes the selected profile
            // before the install starts.
            DnzButton(state.t("mods.install"), enabled = !installing, onClick = {
                val v = version.value
                val profile = state.profiles.firstOrNull { it.version == v } ?: Profile("Minecraft $v", v).also { state.profiles.add(it) }
                state.selectedProfile = state.profiles.indexOf(profile)
                installing = true
                error = null
                scope.launch {
                    // The install runs on the IO dispatcher for that profile; on failure, its
                    // message (or its text when it has none) follows the install-failed label.
                    runCatching { withContext(Dispatchers.IO) { installPageStep(ProfileChoice(v), profile, 1, step, value) } }
                        .onSuccess { state.setupDone = true }
                        .onFailure { error = state.t("lib.install_failed") + ": " + (it.message ?: it.toString()) }
                    // Runs after both success and failure, re-enabling the button and the version
                    // chips.
                    installing = false
                }
            })
        }
    }
}
