package dnz.launcher

// Pings the server with the default timeout, capturing any failure in the result.
internal fun pingServerWorker(server: SavedServer): Result<ServerStatus> =
    runCatching { Servers.ping(server.address) }
