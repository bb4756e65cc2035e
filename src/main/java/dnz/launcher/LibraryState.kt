package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What the Mods screen shows. (skeleton: filled by the Mods issue) */
class LibraryState {
    var kind by mutableStateOf(Kind.Mods)
    var category by mutableStateOf<String?>(null)
    var wsLibrary by mutableStateOf<List<String>?>(null)
    var wsLibLoad by mutableStateOf(0)
}

/** Runs the Discover search for the screen's state. (skeleton) */
suspend fun search(lib: LibraryState, mc: String, more: Boolean): Unit = TODO()
