/*
 * Shows one profile's game log in an undecorated Compose window and keeps it current while the
 * game writes to it. An effect polls the file every 400 ms and reads only the bytes past a saved
 * offset. It splits those bytes into lines and appends them to a state list capped at 20000
 * entries. A derived state filters that list by the search text and the errors toggle, and a
 * second effect scrolls to the last row while following is on. levelOf drives both the errors
 * filter and the row colours, and Chip draws each toolbar toggle and button.
 */
package dnz.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Warn and Error both pass the errors-only filter; only Info is dropped.
 */
internal enum class Level { Error, Warn, Info }

/**
 * The checks run in order and the first match wins, so a line with both "/WARN]" and "Exception"
 * counts as Error. Stack frames such as "\tat a.B.c" are Error too, so they stay visible with
 * errors-only on.
 */
internal fun levelOf(line: String): Level = when {
    "/ERROR]" in line || "/FATAL]" in line || "Exception" in line || line.startsWith("\tat ") -> Level.Error
    "/WARN]" in line -> Level.Warn
    else -> Level.Info
}

/**
 * Oyun loglarını gösterir (kurulum klasörünün dnz-launcher.log dosyası).
 * Yeni satırları takip eder; metni seçmek için [SelectionContainer].
 */
@Composable
fun LogsWindow(state: LauncherState, profile: Profile, onClose: () -> Unit) {
    // It reads state.language on each recomposition, so a language change relabels the open
    // window.
    fun t(tr: String, en: String, de: String): String =
        when (state.language) { Lang.TR -> tr; Lang.DE -> de; Lang.EN -> en }

    // Both are keyed on profile: switching profile gives a new File and an empty list. The tail
    // effect keyed on file then restarts with offset 0.
    val file = remember(profile) { File(GameLauncher.instanceDir(profile), "dnz-launcher.log") }
    val lines = remember(profile) { mutableStateListOf<String>() }

    // These are local to the window, so search, filter and follow reset each time it opens; follow
    // starts on.
    var query by remember { mutableStateOf("") }
    var errorsOnly by remember { mutableStateOf(false) }
    var follow by remember { mutableStateOf(true) }

    // Dosyayı okuyup yeni satırları ekle. Dosya sonradan döner/kısalırsa baştan al.
    LaunchedEffect(file) {
        // offset counts the bytes already turned into text; partial holds text after the last
        // newline that is not yet a full line.
        var offset = 0L
        var partial = ""
        while (true) {
            // The read runs on the IO dispatcher. Any exception becomes null through getOrNull, so
            // a failed read is simply retried on the next tick.
            val appended = withContext(Dispatchers.IO) {
                runCatching {
                    if (!file.exists()) return@runCatching null
                    val len = file.length()
                    // A file shorter than what was already read has been replaced or truncated, so
                    // the view starts over from byte 0.
                    if (len < offset) { lines.clear(); offset = 0L; partial = "" }
                    // Nothing new was written since the last tick.
                    if (len == offset) return@runCatching null
                    file.inputStream().use { ins ->
                        ins.skip(offset)
                        // This reads everything from offset to the current end of the file in one
                        // pass.
                        val bytes = ins.readBytes()
                        // Bytes after the last ASCII one may be half a character the game is still
                        // writing; they wait for the next tick.
                        var end = bytes.size
                        // Kotlin bytes are signed, so any byte with the high bit set (every byte
                        // of a multi-byte UTF-8 character) is negative. For example, "ab" followed
                        // by a two-byte character gives end = 2: offset grows by 2 and those two
                        // bytes are read again next tick. If every byte is non-ASCII, end is 0 and
                        // an empty string comes back.
                        while (end > 0 && bytes[end - 1] < 0) end--
                        offset += end
                        // Decoding stops just after an ASCII byte, so no character is cut in half.
                        String(bytes, 0, end, Charsets.UTF_8)
                    }
                }.getOrNull()
            }
            if (appended != null) {
                // Text without a closing newline carries over between ticks. For example,
                // "a\nb\nc" adds "a" and "b" and keeps "c". Text ending in "\n" leaves partial
                // empty.
                val merged = partial + appended
                val parts = merged.split('\n')
                partial = parts.last()
                // trimEnd('\r') strips CRLF endings, so the split on '\n' alone works for both
                // kinds of line ending.
                lines.addAll(parts.dropLast(1).map { it.trimEnd('\r') })
                // Only the newest 20000 lines are kept: at 20000, appending 50 drops the oldest
                // 50.
                if (lines.size > 20000) lines.removeRange(0, lines.size - 20000)
            }
            // The loop ends only when the effect is cancelled, that is, when the window leaves
            // composition or file changes.
            delay(400)
        }
    }

    // The filter runs again when the lines (even at the cap), the query or the toggle change.
    val shown by remember(lines, query, errorsOnly) { derivedStateOf {
        // With errors-only on, Info lines are skipped first. The search is a case-insensitive
        // substring match, and a blank query, even one made only of spaces, matches every line.
        lines.filter {
            if (errorsOnly && levelOf(it) == Level.Info) return@filter false
            query.isBlank() || it.contains(query, ignoreCase = true)
        }
    } }

    // The same list state is read by the scroll effect and drives the LazyColumn.
    val listState = rememberLazyListState()
    // The effect restarts whenever the filtered count or follow changes, so switching follow back
    // on jumps straight to the end.
    LaunchedEffect(shown.size, follow) {
        if (follow && shown.isNotEmpty()) {
            // Waits until the list has measured the new lines, else the scroll stops at the old end.
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it == shown.size }
            // This jumps to the last filtered row without animation.
            listState.scrollToItem(shown.size - 1)
        }
    }

    // The window state is created once, centred at 980 by 640 dp.
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        width = 980.dp, height = 640.dp,
    )
    // With the system frame hidden, the title row below stands in for it, and both the close
    // request and the close box call onClose.
    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "DNZ Logs · ${profile.name}",
        icon = BitmapPainter(dnzLogo),
        undecorated = true,
    ) {
        Column(
            Modifier.fillMaxSize().background(Dnz.background)
                .border(1.dp, Dnz.border)
        ) {
            // Başlık çubuğu (pencere taşınabilir)
            WindowDraggableArea {
                // Dragging anywhere on this row moves the window, because it sits inside
                // WindowDraggableArea.
                Row(
                    Modifier.fillMaxWidth().height(52.dp).background(Dnz.sidebar)
                        .padding(start = 18.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot is green while state.gameRunning is true and muted otherwise.
                    Box(
                        Modifier.size(9.dp).clip(RoundedCornerShape(5.dp))
                            .background(if (state.gameRunning) Color(0xFF3DDC84) else Dnz.muted)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(t("Oyun Logları", "Game Logs", "Spiel-Logs"),
                        color = Dnz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    Text(profile.name, color = Dnz.muted, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    // This shows the total number of lines read (at most 20000), not the filtered
                    // count.
                    Text("${lines.size} ${t("satır", "lines", "Zeilen")}",
                        color = Dnz.muted, fontSize = 12.sp)
                    Spacer(Modifier.width(10.dp))
                    Box(
                        Modifier.size(34.dp).clip(RoundedCornerShape(8.dp))
                            .dnzClickable(onClick = { onClose() }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = Dnz.muted)
                    }
                }
            }

            // Araç çubuğu
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Arama
                Row(
                    Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(10.dp))
                        .background(Dnz.surface).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Search, null, Modifier.size(16.dp), tint = Dnz.muted)
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The hint sits under the text field and is drawn only while the query is
                        // empty.
                        if (query.isEmpty()) Text(
                            t("Loglarda ara", "Search the logs", "Logs durchsuchen"),
                            color = Dnz.muted, fontSize = 13.sp,
                        )
                        BasicTextField(
                            value = query, onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Dnz.text, fontSize = 13.sp),
                            singleLine = true, cursorBrush = SolidColor(Dnz.accent),
                        )
                    }
                }
                // Flipping errorsOnly reruns the filter, which changes shown.size and can
                // retrigger the scroll effect.
                Chip(t("Sadece hatalar", "Errors only", "Nur Fehler"), errorsOnly) {
                    errorsOnly = !errorsOnly
                }
                Chip(t("Otomatik kaydır", "Auto scroll", "Auto-Scroll"), follow) {
                    follow = !follow
                }
                // Copy and Open folder pass false, so they never look selected. Copy takes only
                // the filtered lines, joined by "\n" with no trailing newline.
                Chip(t("Kopyala", "Copy", "Kopieren"), false) {
                    val text = shown.joinToString("\n")
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(text), null)
                }
                Chip(t("Klasörü aç", "Open folder", "Ordner öffnen"), false) {
                    // Any exception, for example on a platform without desktop support, is dropped
                    // and the click does nothing.
                    runCatching { Desktop.getDesktop().open(file.parentFile) }
                }
            }

            // Gövde
            Box(
                Modifier.fillMaxSize().padding(start = 14.dp, end = 14.dp, bottom = 14.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Dnz.surface)
            ) {
                // With no lines at all the window shows a "no logs yet" message; with lines that
                // the filter rejects, it shows "no matching lines".
                if (shown.isEmpty()) {
                    Text(
                        if (lines.isEmpty()) t(
                            "Henüz log yok. Oyunu başlatınca burada görünecek.",
                            "No logs yet. They show here once the game starts.",
                            "Noch keine Logs. Sie erscheinen, sobald das Spiel startet.",
                        ) else t("Eşleşen satır yok", "No matching lines", "Keine passenden Zeilen"),
                        color = Dnz.muted, fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // SelectionContainer lets the user drag a selection across several rows and
                    // copy it.
                    SelectionContainer {
                        LazyColumn(
                            Modifier.fillMaxSize().padding(vertical = 8.dp),
                            state = listState,
                        ) {
                            // levelOf runs again for each visible row; the index is not used.
                            itemsIndexed(shown) { _, line ->
                                val lvl = levelOf(line)
                                Text(
                                    line,
                                    color = when (lvl) {
                                        // Error rows also get a faint red background, so they
                                        // stand out even when the colour is hard to see.
                                        Level.Error -> Color(0xFFE06C6C)
                                        Level.Warn -> Color(0xFFD9A441)
                                        Level.Info -> Dnz.text.copy(alpha = 0.88f)
                                    },
                                    fontSize = 12.5.sp,
                                    fontFamily = FontFamily.Monospace,
                                    lineHeight = 17.sp,
                                    modifier = Modifier.fillMaxWidth()
                                        .padding(horizontal = 12.dp, vertical = 0.5.dp)
                                        .background(
                                            if (lvl == Level.Error)
                                                Color(0xFFE06C6C).copy(alpha = 0.08f)
                                            else Color.Transparent
                                        ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * on switches the accent fill, border and text colour; onClick is wrapped so each click calls it
 * with no arguments.
 */
@Composable
internal fun Chip(text: String, on: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.height(38.dp).clip(RoundedCornerShape(10.dp))
            .background(if (on) Dnz.accent.copy(alpha = 0.18f) else Dnz.surface)
            .border(1.dp, if (on) Dnz.accent else Color.Transparent, RoundedCornerShape(10.dp))
            .dnzClickable(onClick = { onClick() })
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (on) Dnz.accent else Dnz.text,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
