/*
 * Passes the category string to search with its third argument set to false.
 */
package dnz.launcher

internal suspend fun searchModCategory(lib: LibraryState, mc: String) = search(lib, mc, false)
