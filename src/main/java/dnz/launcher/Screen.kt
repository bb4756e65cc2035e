/*
 * Enumerates six screen values; their declaration order fixes each ordinal.
 */
package dnz.launcher

enum class Screen { Home, Profiles, Mods, Servers, Settings, Account }
