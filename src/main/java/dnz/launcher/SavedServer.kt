/*
 * Holds a server's name and address, plus icon text that may be null.
 */
package dnz.launcher

data class SavedServer(val name: String, val address: String, val iconBase64: String?)
