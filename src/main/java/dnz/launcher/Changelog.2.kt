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

/** Built-in release notes shown after the launcher was updated.
 *
 *  When you release a new version, add a short entry per version here (short, user-facing
 *  bullet points). The dialog shows every entry from the installed-at-last-launch version up
 *  to the current one, so skipping a release still shows what changed. */
object Changelog {

    /**
     * Versions map to language codes, which map to bullet lines. The language keys are lowercase
     * and match the code built in notes.
     */
    private val NOTES: Map<String, Map<String, List<String>>> = mapOf(
        "0.9.0" to mapOf(
            "en" to listOf(
                "Improved update support",
                "New changelog dialog after updates",
                "Fixed how next track was keyed",
                "Fixed bug where applying a theme would error because the wallpaper was missing",
                "Notable seach fixes",
                "CommedCase versions with author names",
                "General error handling improvements",
                "Other small bug fixes"
            ),
            "cs" to listOf(
                "Vylepšená podpora aktualizací",
                "Nový dialog s novinkami po aktualizaci",
                "Opravené chování kláves pro další skladbu",
                "Opraveno té direktno nastavení tapety při aktualizaci",
                "Výrazně zlepšené vyhledávání",
                "Verzování přejmenováno na Title Case s pojmenováním verzí",
                "Vylepšené zpracování chyb",
                "Další drobné opravy chyb"
            ),
        ),
        "0.8.0" to mapOf(
            "en" to listOf(
                "Layout options for apps, widgets, and theme (double/single column, grid/list, themes row)",
                "Widgets list with better organization and alternating colors, and FOR-USB/FOR-me categories",
                "Fixed many category headers having overlapping text",
                "Fixed problem representation of apps for backup that had more text",
                "Can also create .Xdnz backups for Simple launcher"
            ),
            "cs" to listOf(
                "Možnosti rozložení pro aplikace, widgety a motivy (dva sloupce/jeden sloupec, mřížka/seznam, řada motivů)",
                "Seznam widgetů s lepší organizací a střídavými barvami a kategoriemi FOR-USB/FOR-me",
                "Opraveno mnoho hlaviček kategorií s překrývajícím se textem",
                "Opraven problém se zobrazením aplikací pro zálohování, které měly více textu",
                "Lze vytvořit záložky .Xdnz pro Simple Launcher"
            ),
        ),
        "0.7.5" to mapOf(
            "en" to listOf(
                "Many bugs around wallpapers and themes",
                "Restructured backup modes",
                "Backup mode for Simple Launcher added",
                "New feature: attached wallpaper to theme and extraction of wallpapers from the theme",
                "Improved error handling and reporting",
                "Usable apps lsit for Simple launcher to be chosen during its backup",
                "DImming apps now not respecting day night mode",
                "New transparency slider for dnz theme"
            ),
            "cs" to listOf(
                "Mnoho chyb kolem tapet a motivů",
                "Restrukturalizace režimů zálohování",
                "Přidán režim zálohování pro Simple Launcher",
                "Nová funkce: připojení tapety k motivu a extrakce tapet z motivu",
                "Vylepšené zpracování a hlášení chyb",
                "Použitelný seznam aplikací pro Simple launcher, který lze vybrat během jeho zálohování",
                "Ztmavení aplikací nyní nerespektuje režim denního nebo nočního světla",
                "Nový posuvník pro průhlednost motivu dnz"
            ),
        ),
    )

    /** Versions to display, oldest first. Falls back to the current version only. */
    fun notes(language: Lang, from: String?, to: String): List<Pair<String, List<String>>> {
        // String order gives 0.7.5, 0.8.0, 0.9.0 here, and the slicing below relies on this list
        // running oldest first.
        val versions = NOTES.keys.sorted()
        // Index of the first entry newer than from. It is null when from is null or nothing is
        // newer, e.g. from "0.9.0". From "0.7.5" gives index 1, so 0.8.0 and 0.9.0 are shown.
        val start = from?.let { f -> versions.indexOfFirst { it.cmpLoose(f) > 0 }.takeIf { it >= 0 } }
        // The fallback is the newest entry not above to, e.g. to "0.8.5" gives 0.8.0, or nothing
        // if every entry is newer. drop(start) does not check to.
        val slice = if (start == null) listOfNotNull(versions.lastOrNull { it.cmpLoose(to) <= 0 }) else versions.drop(start)
        // Lowercased so it matches the inner map keys. Missing languages fall back to "en", and a
        // version with neither is dropped.
        val code = language.toString().lowercase()
        return slice.mapNotNull { v -> NOTES[v]?.let { (it[code] ?: it["en"])?.let { lines -> v to lines } } }
    }

    /** Compare dotted numeric versions; non-numeric parts count as 0. */
    private fun String.cmpLoose(other: String): Int {
        val a = split('.'); val b = other.split('.')
        for (i in 0 until maxOf(a.size, b.size)) {
            // A missing or non-numeric part counts as 0, so "0.9" equals "0.9.0" and "1.2-beta"
            // compares as "1.0".
            val x = a.getOrNull(i)?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.toIntOrNull() ?: 0
            // Only the sign matters to callers.
            if (x != y) return x - y
        }
        return 0
    }
}

@Composable
fun ChangelogDialog(state: LauncherState) {
    // Nothing is drawn until both versions are set.
    val from = state.changelogFrom ?: return
    val to = state.changelogTo ?: return
    // Clearing only changelogFrom is enough to hide the dialog, since it returns early when from
    // is null.
    val close = { state.changelogFrom = null }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { DnzButton(state.t("ok"), onClick = close) },
        title = { Text(state.t("changelog.title"), color = Dnz.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())
            ) {
                // "?" marks an unknown previous version. The templates use %s, or %1 for from and
                // %2 for to.
                Text(
                    if (from == "?") state.t("changelog.now").replace("%s", to)
                    else state.t("changelog.updated").replace("%1", from).replace("%2", to),
                    color = Dnz.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                )
                // "?" becomes null, so notes shows the single entry matching to.
                Changelog.notes(state.language, from.takeIf { it != "?" }, to).forEach { (version, lines) ->
                    Spacer(Modifier.height(12.dp))
                    Text(version, color = Dnz.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    lines.forEach { line ->
                        Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.Top) {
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
