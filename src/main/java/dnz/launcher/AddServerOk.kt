package dnz.launcher

// Saves the new server entry; any failure is reported as false.
internal fun addServerOk(profile: Profile, sv: ServersState, address: String): Boolean =
    runCatching { Servers.add(profile, sv.newName, address) }.isSuccess
