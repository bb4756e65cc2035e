package dnz.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the Mods screen shows. */
class LibraryState {
    var installedTab by mutableStateOf(false)
    var curseForge by mutableStateOf(false)
    var kind by mutableStateOf(Kind.Mods)
    var category by mutableStateOf<String?>(null)
    var query by mutableStateOf("")
    var sort by mutableStateOf(Modrinth.Sort.Relevance)
    var results by mutableStateOf<List<Modrinth.Hit>>(emptyList())
    var total by mutableStateOf(0)
    // Counts the searches that replaced the results.
    var searches by mutableStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf(false)
    // The mod whose page is open; null = the result list.
    var page by mutableStateOf<Modrinth.Hit?>(null)
    // The profile's mods as last scanned (null = scanning) and the projects it has (mods and packs).
    var installed by mutableStateOf<List<Library.Installed>?>(null)
    var installedIds by mutableStateOf<Set<String>>(emptySet())
    // Bumped to scan the profile again.
    var scans by mutableStateOf(0)
    // What an install is doing now; null = none running.
    var busy by mutableStateOf<String?>(null)
    var wsLibrary by mutableStateOf<List<String>?>(null)
    var wsLibLoad by mutableStateOf(0)

    companion object {
        const val PAGE = 8
        /** Game versions modpacks are searched and installed for: those with Fabric. */
        val packVersions get() = Versions.all.filter { Loader.Fabric in Versions.loaders(it) }
    }
}

/** Runs the Discover search for the screen's state; [more] appends the next page. */
suspend fun search(lib: LibraryState, mc: String, more: Boolean) {
    lib.loading = true
    lib.error = false
    val offset = if (more) lib.results.size else 0
    val searches = lib.searches
    runCatching {
        withContext(Dispatchers.IO) {
            when {
                // Modpacks come from Modrinth whichever source is picked.
                lib.kind == Kind.Modpacks -> Modpacks.search(lib.query, LibraryState.packVersions, lib.sort, offset, LibraryState.PAGE)
                lib.curseForge -> CurseForge.search(lib.query, mc, lib.sort, offset, LibraryState.PAGE, lib.kind == Kind.Packs)
                else -> Modrinth.search(lib.query, mc, lib.sort, lib.category, offset, LibraryState.PAGE, lib.kind == Kind.Packs)
            }
        }
    }.onSuccess { p ->
        // A page for a list a newer search replaced is dropped.
        if (more && searches != lib.searches) return@onSuccess
        lib.results = if (more) (lib.results + p.hits).distinctBy { it.id } else p.hits
        if (!more) lib.searches++
        lib.total = p.total
    }.onFailure {
        if (it is CancellationException) throw it
        if (!more) lib.results = emptyList()
        lib.error = true
    }
    lib.loading = false
}
