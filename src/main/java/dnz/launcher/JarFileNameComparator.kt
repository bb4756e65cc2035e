/*
 * Orders files by name, ignoring letter case, through lowercase comparison.
 */
package dnz.launcher

import java.io.File

internal class JarFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
