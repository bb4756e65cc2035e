package dnz.launcher

import kotlinx.coroutines.CoroutineScope

/** Hash the mods on disk and resolve each file to its Modrinth version + project. */
internal suspend fun CoroutineScope.scanInstalled(
    profile: Profile,
    checkUpdates: Boolean,
): List<Library.Installed> {
    val modsDir = Library.modsDir(profile)
    val jars = Library.jarFiles(modsDir)

    // hashes of everything on disk, disabled copies included, so a .disabled variant
    // resolves to its project instead of looking like an unmanaged file
    val shas = jars.associateWith { Net.sha1(it) }

    // resolve versions in one request, cache sticky: an existing file's exact provider
    // version never changes. network trouble leaves files uncached so next scan retries.
    val unknown = shas.values.filter { it !in Library.versionCache }
    // A hash the host doesn't know is cached as a null version, so unknown files aren't re-queried
    // on every scan; a failed request caches nothing.
    if (unknown.isNotEmpty()) runCatching { Modrinth.versionsByHash(unknown) }.onSuccess { versions ->
        unknown.forEach { Library.versionCache[it] = Result.success(versions[it]) }
    }
    // Hashes left uncached by a failed request resolve to null here, the same as unmanaged files.
    val versions = shas.mapValues { (_, sha1) -> Library.versionCache[sha1]?.getOrNull() }

    val projectIds = versions.values.mapNotNull { it?.projectId }.filterNot { it in Library.projectCache }.toSet()
    // On failure these projects stay uncached, so title and icon fall back to sourced or jar
    // metadata.
    runCatching { Modrinth.projects(projectIds) }.onSuccess { projects ->
        projects.forEach { Library.projectCache[it.id] = it }
    }

    val sources = Library.readSources(modsDir)
    val updates = if (checkUpdates) {
        // Only resolved files are asked about, and any failure means no updates rather than a
        // failed scan.
        val latest = runCatching { Modrinth.latestByHash(shas.filter { versions[it.key] != null }.values, profile.version) }.getOrDefault(emptyMap())
        latest.mapNotNull { (sha1, newest) ->
            val version = Library.versionCache[sha1]?.getOrNull() ?: return@mapNotNull null
            // never suggest a beta over a current release just because it was uploaded more recently
            val offer = if (version.type == "release" && newest.type != "release") {
                // If this lookup fails or finds no release, no update is offered for the file.
                runCatching { Modrinth.versions(version.projectId, profile.version).firstOrNull { it.type == "release" } }.getOrNull()
                    ?: return@mapNotNull null
            } else newest
            // A strictly later date is required, so the release fallback can never suggest a
            // downgrade.
            if (offer.id != version.id && offer.date > version.date) sha1 to offer else null
        }.toMap()
    } else emptyMap()

    val bundled = GameLauncher.bundledFiles(modsDir)
    return jars.map { file ->
        val sha1 = shas.getValue(file)
        val version = versions[file]
        val project = version?.projectId?.let(Library.projectCache::get)
        val baseName = file.name.removeSuffix(".disabled")
        // the host announces a newer version for this exact file
        val latest = updates[sha1]?.takeIf { version != null && it.id != version.id }
        // sourced files resolve by hash only: if the jar is not what was recorded at
        // install (dropped in later, or content changed), treat it as unknown
        val sourced = sources[baseName]?.takeIf { version == null && it.sha1.equals(sha1, ignoreCase = true) }
        // Files bundled with the profile get no update offer.
        Library.Installed(
            file = file,
            enabled = !file.name.endsWith(".disabled"),
            sha1 = sha1,
            projectId = version?.projectId ?: sourced?.projectId,
            versionId = version?.id ?: sourced?.versionId,
            title = project?.title ?: sourced?.title ?: Library.fabricName(file) ?: baseName.removeSuffix(".jar"),
            iconUrl = project?.iconUrl ?: sourced?.iconUrl,
            versionNumber = version?.number ?: sourced?.number,
            bundledInZip = baseName in bundled,
            bundledCurrent = bundled[baseName] == true,
            update = latest.takeIf { baseName !in bundled },
            names = listOfNotNull(Library.fabricField(file, "id"), Library.fabricName(file), project?.title, project?.slug, sourced?.title)
                .map(Library::simpleName).filter { it.isNotEmpty() }.toSet(),
        )
    }
}
