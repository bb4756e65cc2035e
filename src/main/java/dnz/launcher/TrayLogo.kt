package dnz.launcher

/**
 * Declares no members; the tray menu reads its class for the logo resource and the version.
 */
internal object TrayLogo
