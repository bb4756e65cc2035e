package dnz.launcher

/** An account as the switcher lists it; [localId] is the official launcher's id or "dnz:<uuid>". */
data class McAccount(val name: String, val uuid: String, val localId: String?, val username: String?)
