/*
 * Copies one profile's files to another on the IO dispatcher, returning any failure as a Result.
 */
package dnz.launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun duplicateProfileFiles(p: Profile, copy: Profile) =
    withContext(Dispatchers.IO) { runCatching { Profiles.copyFiles(p, copy) } }
