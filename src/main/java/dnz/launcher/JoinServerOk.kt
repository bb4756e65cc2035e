package dnz.launcher

// Requests a join; any failure is reported as false.
internal fun joinServerOk(profile: Profile, server: SavedServer): Boolean =
    runCatching { Servers.requestJoin(profile, server) }.isSuccess
