package dnz.launcher

// Removes the server entry, capturing any failure in the result.
internal fun removeServerWorker(profile: Profile, server: SavedServer): Result<Unit> =
    runCatching { Servers.remove(profile, server.address) }
