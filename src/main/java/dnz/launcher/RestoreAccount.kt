/*
 * Returns the restored session, or null if restoring throws.
 */
package dnz.launcher

internal fun restoreAccount(): Account? = runCatching { MicrosoftAuth.restore() }.getOrNull()
