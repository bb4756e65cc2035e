package dnz.launcher

// Requests a join; any failure is reported as false.
private fun joinServerOk(profile: Profile, server: SavedServer): Boolean =
    runCatching { Servers.requestJoin(profile, server) }.isSuccess
