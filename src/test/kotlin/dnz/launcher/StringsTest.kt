/*
 * Checks the translation tables against the German table as reference: completeness with matching
 * placeholders, and the lookup order.
 */
package dnz.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StringsTest {
    private val tokens = Regex("%[spn12actdv]")
    private fun tokensOf(s: String) = tokens.findAll(s).map { it.value }.toSet()
    /**
     * Keys starting with import. or auto. are not required in the other tables.
     */
    private val wanted = germanStrings.keys.filterNot { it.startsWith("import.") || it.startsWith("auto.") }

    @Test
    fun everyTableHasEachKeyWithItsTokens() {
        for ((name, table) in listOf("en" to englishStrings, "tr" to turkishStrings)) {
            for (k in wanted) {
                val v = table[k] ?: error("$name lacks $k")
                // The same placeholder set is required in each table, so a formatted string never
                // lacks or gains an argument.
                assertEquals(tokensOf(germanStrings.getValue(k)), tokensOf(v), "$name $k")
            }
        }
    }

    @Test
    fun lookupFallsBackToEnglishThenKey() {
        for (lang in Lang.entries) {
            val own = when (lang) { Lang.TR -> turkishStrings; Lang.EN -> englishStrings; Lang.DE -> germanStrings }
            for (k in germanStrings.keys + "no.such.key") {
                // Lookup goes from the language's own table to English and finally to the key
                // itself.
                assertEquals(own[k] ?: englishStrings[k] ?: k, Strings.get(lang, k), "$lang $k")
            }
        }
    }
}
