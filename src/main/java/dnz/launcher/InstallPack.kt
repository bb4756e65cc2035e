/*
 * Downloads a pack zip from CurseForge or Modrinth into the profile's packs folder, then swaps it
 * in for that project's older files and records its source entry. The download lands under a
 * hidden temporary name first.
 */
package dnz.launcher

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.installPack(profile: Profile, projectId: String, version: Modrinth.Version?, progress: (String) -> Unit): Library.InstallResult {
    val dir = Library.packsDir(profile).apply { mkdirs() }
    val isCf = CurseForge.isCf(projectId)
    // With no version given, the first release for the profile's game version wins, else the first
    // listed; an empty list fails.
    val v = version ?: (if (isCf)
        CurseForge.versions(projectId, profile.version, true) else
        Modrinth.versions(projectId, profile.version, true))
        .let { it.firstOrNull { s -> s.type == "release" } ?: it.firstOrNull() }
        ?: error(Strings.current("lib.no_version").replace("%s", profile.version))
    val project = if (isCf) CurseForge.brief(projectId)
                  else Modrinth.projects(listOf(projectId)).firstOrNull()
    val title = project?.title ?: projectId
    val file = v.primaryFile ?: error(Strings.current("lib.no_version").replace("%s", profile.version))
    // Only files from a trusted host with a plain .zip file name are installed.
    Library.checkFile(file, isCf, title, ".zip")
    progress(Strings.current("lib.downloading").replace("%s", title))
    // The leading dot and .new suffix keep a partial download apart from the installed name.
    val temp = File(dir, ".${file.filename}.new")
    Net.download(file.url, temp, file.sha1)
    val sources = Library.readSources(dir)
    // Other files recorded for this project are deleted, but the new file's own name is kept.
    sources.filter { it.value.projectId == projectId && it.key != file.filename }
        .keys
        .forEach { File(dir, it).delete() }
    File(dir, file.filename).delete()
    check(temp.renameTo(File(dir, file.filename))) { Strings.current("lib.bad_name") }
    val sha1 = file.sha1 ?: Net.sha1(File(dir, file.filename))
    Library.writeSource(dir, file.filename, Library.Source(projectId, v.id, title,
        project?.iconUrl, v.number, sha1))
    return Library.InstallResult(title, emptyList())
}
