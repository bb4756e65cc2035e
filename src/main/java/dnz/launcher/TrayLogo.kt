package dnz.launcher

/**
 * Declares no members and is visible only in this file.
 */
private object TrayLogo
