/*
 * Keeps a single opt-in flag in a JSON file under the user's home folder and reads the file again
 * on every get.
 */
package dnz.launcher

import com.google.gson.JsonParser
import java.io.File

/** The cloud opt-in, stored in ~/.dnzlauncher/cloud.json. */
object Cloud {
    private val file = File(System.getProperty("user.home"), ".dnzlauncher/cloud.json")

    /**
     * Returns false on any failure: no file, bad JSON, or a missing or non-boolean key.
     */
    var enabled: Boolean
        get() =
            runCatching { JsonParser.parseString(file.readText()).asJsonObject["enabled"].asBoolean }
                .getOrDefault(false)
        set(value) {
            // Errors while writing are swallowed, so a failed set leaves the old value or none.
            runCatching {
                file.parentFile.mkdirs()
                // Rewrites the whole file each time.
                file.writeText("{\n  \"enabled\": $value\n}")
            }
        }
}
