/*
 * Holds the release notes in three languages, picks the releases that fall between two version
 * strings, and decides at startup whether a notes dialog should appear. checkAtStart compares the
 * stored last version with Updater.current, fills state.changelogFrom and state.changelogTo when
 * there is something to show, and always records the current version when it changed.
 * ChangelogDialog reads those two fields and draws nothing unless both are set. The string "?" in
 * changelogFrom marks an unknown previous version, and the dialog turns it back into null before
 * asking notes for the lines.
 */
package dnz.launcher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Version notes. Add a release at the top whenever something user-facing
 * changes. The window opens by itself after an update.
 */
object Changelog {

    /**
     * One release: its version string plus one list of lines per language, and notes returns the
     * whole list for the chosen language.
     */
    private class Release(
        val version: String,
        val tr: List<String>,
        val en: List<String>,
        val de: List<String>,
    )

    /**
     * Kept newest first, and notes keeps this order when filtering. Versions are compared with
     * newer, not as text, so notes(EN, "1.0.14", "1.0.16") keeps 1.0.16 and 1.0.15 but not 1.0.14,
     * because the lower bound is exclusive and the upper bound inclusive.
     */
    private val RELEASES = listOf(
        Release(
            "1.0.16",
            tr = listOf(
                "Sürüm desteği: 1.8.9'dan 26.3'e kadar. Profil oluştururken Vanilla, Fabric veya Forge seç (sadece sürümün desteklediği çıkar).",
                "DNZ Client artık 1.8.9'da da var: aynı menüler, aynı modlar, D rozeti ve FPS için DNZ Engine.",
                "Temalar: Ayarlar → \"Tema dosyası yükle\". Bir .dnztheme dosyası launcher'ın ve oyun içi DNZ menüsünün renklerini ve süslerini değiştirir.",
                "Skin: oyuncu adıyla skin ara veya dosyadan yükle, tek tıkla kendi skinin yap.",
                "Profillerde \"Logları aç\" butonu (oyun açıkken de çalışır). Discord'da \"DNZ Client oynuyor\" yazar.",
                "Yeni görev çubuğu simgesi ve sağ tık menüsü.",
                "DNZ Client 1.40.0: Sohbet Kafaları (mesajı yazanın skin kafası mesajın yanında) ve Blok Çerçevesi (baktığın bloğun çerçevesi; renk, gökkuşağı, kalınlık, dolgu).",
                "Yeni modlar otomatik kurulur: Simple Voice Chat (sesli sohbet), ItemPhysic Lite (yere düşen eşyalar yatar), 3D Skin Layers, Not Enough Crashes (çökünce oyun kapanmaz, menüye döner), ScalableLux ve Fast Noise (daha hızlı ışık ve dünya oluşturma).",
            ),
            en = listOf(
                "Version support from 1.8.9 to 26.3. Choose Vanilla, Fabric or Forge when making a profile (only what the version supports).",
                "DNZ Client on 1.8.9 too: the same menus and modules, the D badge and DNZ Engine for more FPS.",
                "Themes: Settings → \"Load theme file\". A .dnztheme changes the colors and decorations of the launcher and the in-game DNZ menu.",
                "Skins: search a skin by player name or load one from a file, and wear it with one click.",
                "\"Open logs\" button on profiles (works while the game runs). Discord shows \"Playing DNZ Client\".",
                "New tray icon and right-click menu.",
                "DNZ Client 1.40.0: Chat Heads (the writer's skin head next to each message) and Block Outline (the frame around the block you look at; color, rainbow, width, fill).",
                "New mods installed automatically: Simple Voice Chat, ItemPhysic Lite (dropped items lie flat), 3D Skin Layers, Not Enough Crashes (a crash returns to the menu instead of closing the game), ScalableLux and Fast Noise (faster lighting and world generation).",
            ),
            de = listOf(
                "Versionen von 1.8.9 bis 26.3. Beim Erstellen eines Profils Vanilla, Fabric oder Forge wählen (nur was die Version unterstützt).",
                "DNZ Client jetzt auch für 1.8.9: gleiche Menüs und Module, das D-Abzeichen und DNZ Engine für mehr FPS.",
                "Themes: Einstellungen → \"Theme-Datei laden\". Eine .dnztheme ändert Farben und Deko des Launchers und des DNZ-Menüs im Spiel.",
                "Skins: Skin per Spielername suchen oder aus einer Datei laden und mit einem Klick tragen.",
                "\"Logs öffnen\" bei Profilen (auch während das Spiel läuft). Discord zeigt \"Spielt DNZ Client\".",
                "Neues Taskleisten-Symbol und Rechtsklick-Menü.",
                "DNZ Client 1.40.0: Chat-Köpfe (Skin-Kopf des Schreibers neben jeder Nachricht) und Block-Umrandung (Farbe, Regenbogen, Dicke, Füllung).",
                "Neue Mods werden automatisch installiert: Simple Voice Chat, ItemPhysic Lite, 3D Skin Layers, Not Enough Crashes (nach einem Absturz zurück ins Menü), ScalableLux und Fast Noise (schnelleres Licht und Weltgenerierung).",
            ),
        ),
        Release(
            "1.0.15",
            tr = listOf(
                "Modpack desteği: Mods → Modpackler. Modrinth'teki Fabric modpacklerini tek tıkla yeni bir profil olarak kur.",
                "Birden fazla Microsoft hesabı: Hesap sayfasında \"Başka hesap ekle\", sağ üstteki menüden tek tıkla hesap değiştir.",
                "DNZ Client 1.39.0: Serbest Bakış (Freelook). Sol Alt'a basılı tut, karakterin etrafına bak. Sadece tek oyunculu dünyada çalışır, sunucularda kapalı ve açılamaz.",
                "Değişiklikler penceresi artık her açılışta tekrar çıkmıyor.",
            ),
            en = listOf(
                "Modpack support: Mods → Modpacks. Install Fabric modpacks from Modrinth as a new profile with one click.",
                "Several Microsoft accounts: \"Add another account\" on the Account page, switch with one click in the top-right menu.",
                "DNZ Client 1.39.0: Freelook. Hold Left Alt to look around your player. Single player only, off and locked on servers.",
                "The changelog no longer opens again on every start.",
            ),
            de = listOf(
                "Modpack-Unterstützung: Mods → Modpacks. Fabric-Modpacks von Modrinth mit einem Klick als neues Profil installieren.",
                "Mehrere Microsoft-Konten: \"Weiteres Konto hinzufügen\" auf der Kontoseite, Wechsel mit einem Klick oben rechts.",
                "DNZ Client 1.39.0: Freelook. Linke Alt-Taste halten, um dich umzusehen. Nur im Einzelspieler, auf Servern aus und gesperrt.",
                "Diese Übersicht erscheint nicht mehr bei jedem Start.",
            ),
        ),
        Release(
            "1.0.14",
            tr = listOf(
                "DNZ Client 1.38.0: DNZ kullanan oyuncuların isminin önünde D logosu (başlarının üstünde ve Tab listesinde).",
                "F5'te kendi ismin de logoyla birlikte görünür.",
                "Yeni Kalkan modu: kalkanı birinci şahısta indir ve küçült.",
                "Her modun artık kendi simgesi var.",
                "Yeni HUD modları: Gün, Hava Durumu, Pil, Shader ve Oyun İstatistikleri (öldürme, ölüm, K/D).",
                "Güncellemeden sonra bu değişiklik penceresi açılır.",
            ),
            en = listOf(
                "DNZ Client 1.38.0: a D logo before the names of players using DNZ (above their head and in Tab).",
                "Your own name with the logo shows in third person (F5).",
                "New Shield module: lower and shrink the shield in first person.",
                "Every module now has its own icon.",
                "New HUD modules: Day, Weather, Battery, Shader and Session Stats (kills, deaths, K/D).",
                "This changelog opens after an update.",
            ),
            de = listOf(
                "DNZ Client 1.38.0: ein D-Logo vor den Namen von Spielern mit DNZ (über dem Kopf und in der Tab-Liste).",
                "Dein eigener Name mit Logo ist in der dritten Person (F5) zu sehen.",
                "Neues Schild-Modul: Schild in der Ego-Sicht tiefer und kleiner.",
                "Jedes Modul hat jetzt ein eigenes Symbol.",
                "Neue HUD-Module: Tag, Wetter, Akku, Shader und Statistik (Kills, Tode, K/D).",
                "Nach einem Update öffnet sich diese Übersicht.",
            ),
        ),
        Release(
            "1.0.13",
            tr = listOf(
                "Mods → Workshop: DNZ launcher temaları. Kütüphanem, themes.example'daki kütüphanenle aynı; Yükle ile tema launcher'a gelir.",
            ),
            en = listOf(
                "Mods → Workshop: DNZ launcher themes. My library is the same as on themes.example; Install puts a theme on.",
            ),
            de = listOf(
                "Mods → Workshop: DNZ-Launcher-Themes. Meine Bibliothek ist dieselbe wie auf themes.example; Installieren setzt ein Theme.",
            ),
        ),
    )

    /** Releases newer than [from], up to and including [to], newest first. */
    fun notes(lang: Lang, from: String?, to: String): List<Pair<String, List<String>>> =
        RELEASES.filter { r ->
            !newer(r.version, to) && (from == null || newer(r.version, from))
        }.map { r ->
            r.version to when (lang) {
                // Chooses the list for the user's language; there is no fallback to another
                // language here.
                Lang.TR -> r.tr
                Lang.EN -> r.en
                Lang.DE -> r.de
            }
        }

    /**
     * True only when a is strictly greater than b, compared part by part as integers. A part that
     * is not a number counts as 0, and missing trailing parts count as 0, so "1.0" and "1.0.0" are
     * equal and newer returns false.
     */
    internal fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        // Loops over the longer of the two lists so "1.0.1" beats "1.0": the missing third part of
        // "1.0" reads as 0, and 1 - 0 > 0.
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            // The first part that differs decides. For "1.0.10" against "1.0.9" that is 10 - 9 =
            // 1, so the result is true, while a text comparison would rank "1.0.9" higher.
            if (d != 0) return d > 0
        }
        // Equal versions are not newer. This makes the from bound in notes exclusive, and
        // !newer(r.version, to) makes the to bound inclusive.
        return false
    }

    /**
     * Called once at startup: if the version changed since the last run, queue
     * the notes window. First install (no [LauncherState.lastVersion] and no
     * settings yet) only records the version, no pop-up.
     */
    fun checkAtStart(state: LauncherState) {
        // Without a current version nothing is recorded or queued, so the check runs again on the
        // next start.
        val current = Updater.current ?: return
        val last = state.lastVersion
        // On the same version as last time this returns without saving anything.
        if (last != current) {
            // Notes are queued when an earlier version was recorded, or when settings existed
            // without one. In that second case last is null, and notes then covers every release
            // up to current.
            if (last != null || state.hadSettings) {
                val notes = notes(state.language, last, current)
                // The range can be empty, for example after a downgrade: last "1.0.16" and current
                // "1.0.15" match no release. Then no dialog is queued, but the version is still
                // recorded.
                if (notes.isNotEmpty()) {
                    // Both fields are set together, because the dialog needs both to be non-null.
                    // "?" stands in for a missing last version, and the dialog's header checks for
                    // it.
                    state.changelogTo = current
                    state.changelogFrom = last ?: "?"
                }
            }
            // Recorded even when no notes were queued, so the next start with the same version
            // skips all of this.
            state.lastVersion = current
            // The snapshot is taken on the calling thread, and only the snapshot goes to the new
            // thread. checkAtStart returns without waiting for the write, and any failure inside
            // save is not seen here.
            val snap = Settings.snapshot(state)
            Thread { Settings.save(snap) }.start()
        }
    }
}

/**
 * Shown while changelogFrom and changelogTo are both set. Closing clears changelogFrom, which
 * removes the dialog at the next composition. changelogTo is left as it is.
 */
@Composable
fun ChangelogDialog(state: LauncherState) {
    val from = state.changelogFrom ?: return
    val to = state.changelogTo ?: return
    // Used by the OK button and by onDismissRequest, so every way of closing clears the same
    // field.
    val close = { state.changelogFrom = null }
    // The notes column is capped at 380 dp and scrolls, so a long range of releases stays inside
    // the dialog.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { DnzButton(state.t("ok"), onClick = close) },
        title = { Text(state.t("changelog.title"), color = Dnz.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())
            ) {
                // With "?" the "changelog.now" text is used, with %s replaced by the new version.
                // Otherwise "changelog.updated" is used, with %1 replaced by the old version and
                // %2 by the new one, e.g. "1.0.14" and "1.0.16".
                Text(
                    if (from == "?") state.t("changelog.now").replace("%s", to)
                    else state.t("changelog.updated").replace("%1", from).replace("%2", to),
                    color = Dnz.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                )
                // Rebuilds the list while composing, using the same range as checkAtStart. "?"
                // goes back to null, so every release up to to is listed.
                Changelog.notes(state.language, from.takeIf { it != "?" }, to).forEach { (version, lines) ->
                    Spacer(Modifier.height(12.dp))
                    // Version heading, followed by that release's lines as bullets.
                    Text(version, color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    lines.forEach { line ->
                        Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.Top) {
                            // The row is aligned to the top, so the bullet stays beside the first
                            // line when a long note wraps.
                            Text("•", color = Dnz.accent, fontSize = 13.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(line, color = Dnz.muted, fontSize = 13.sp, lineHeight = 18.sp)
                        }
                    }
                }
            }
        },
        containerColor = Dnz.surfaceHigh
    )
}
