/*
 * Draws the home page as two columns: a wide left one with the hero banner and three news cards,
 * and a fixed 300 dp right one with the player skin, the selected profile's card, a large PLAY
 * button and a status area. The profile is looked up once from `state` and drives the card text
 * and whether the big button is enabled. Both play buttons launch their work in `state.scope`.
 * While `state.busy` is set, both buttons are disabled and the status line and progress bar
 * appear.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Home: the hero with its Play button, the news, the player, the selected profile and the big PLAY button. */
@Composable
fun HomeScreen(state: LauncherState) {
    // `getOrNull` turns an out-of-range `selectedProfile` into null instead of an exception; the
    // card then shows empty name and version text, and the big PLAY button is disabled.
    val profile = state.profiles.getOrNull(state.selectedProfile)
    Row(Modifier.fillMaxSize()) {
        // Weight 1f gives this column whatever width is left after the 16 dp spacer and the 300 dp
        // right column.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // `Arrangement.Bottom` pins the title, subtitle and button to the bottom of the 230 dp
            // banner, so taller text grows upward.
            Column(
                Modifier.fillMaxWidth().height(230.dp).clip(RoundedCornerShape(18.dp))
                    .background(Dnz.heroGradient).padding(28.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Text(state.t("hero.title"), color = Dnz.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text(state.t("hero.subtitle"), color = Dnz.text.copy(alpha = 0.8f), fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                // This button's enabled state depends only on `busy`, not on whether a profile
                // exists; the work runs in `state.scope`, so it continues after the click handler
                // returns.
                DnzButton(state.t("play"), enabled = !state.busy, onClick = { state.scope.launch { playHero(state) } })
            }
            Spacer(Modifier.height(20.dp))
            Text(state.t("news"), color = Dnz.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The keys are built from `i`, so the cards read `news1.title`/`news1.body`
                // through `news3.*`; equal weights give each card a third of the row's width minus
                // the 12 dp gaps.
                for (i in 1..3) {
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Dnz.surface).padding(16.dp),
                    ) {
                        Text(state.t("news$i.title"), color = Dnz.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text(state.t("news$i.body"), color = Dnz.muted, fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.width(300.dp).fillMaxHeight()) {
            // Weight 1f lets the skin take all the height left over after the profile card, the
            // PLAY button and the status area.
            Box(Modifier.weight(1f).fillMaxWidth()) { HomeSkin(state) }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Dnz.surface).padding(16.dp),
            ) {
                Text(state.t("profile"), color = Dnz.muted, fontSize = 12.sp)
                Text(profile?.name.orEmpty(), color = Dnz.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(state.t("version"), color = Dnz.muted, fontSize = 12.sp)
                // For a profile with version "1.20.1" this reads "1.20.1 · " followed by
                // `Versions.loaderOf(profile)`; with no profile the `let` yields null and
                // `orEmpty` shows nothing.
                Text(profile?.let { "${it.version} · ${Versions.loaderOf(it)}" }.orEmpty(), color = Dnz.text, fontSize = 14.sp)
            }
            Spacer(Modifier.height(12.dp))
            // Enabled only when nothing is busy and a profile exists, so `playHome` is never
            // started without a selected profile.
            Box(
                Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(14.dp)).background(Dnz.accentGradient)
                    .dnzClickable(enabled = !state.busy && profile != null) { state.scope.launch { playHome(state) } },
                contentAlignment = Alignment.Center,
            ) {
                Text(state.t("play"), color = Dnz.onAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // `busy` takes precedence: while it is set, the running indicator is hidden even if
            // `gameRunning` is true.
            if (state.busy) {
                Spacer(Modifier.height(10.dp))
                Text(state.status.orEmpty(), color = Dnz.muted, fontSize = 12.sp, maxLines = 1)
                Spacer(Modifier.height(6.dp))
                // The lambda form of `progress` reads `state.progress` while drawing, so progress
                // changes redraw the bar without recomposing this column.
                LinearProgressIndicator(
                    progress = { state.progress }, modifier = Modifier.fillMaxWidth(),
                    color = Dnz.accent, trackColor = Dnz.surfaceHigh,
                )
            } else if (state.gameRunning) {
                Spacer(Modifier.height(10.dp))
                Text("● " + state.t("running"), color = Dnz.success, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
