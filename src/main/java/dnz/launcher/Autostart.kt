/*
 * Adds or removes a login-time entry that starts the launcher with --background. Windows uses a
 * value under the Run key, written through the reg tool; other systems use a file. isEnabled reads
 * the same place that set writes: a reg query on Windows, and on other systems whether the entry
 * file exists. set builds the command from Updater and quotes or escapes each argument for the
 * form each system expects.
 */
package dnz.launcher

import java.io.File
import java.io.IOException

/**
 * Start with the computer: an entry that starts this launcher with `--background` at login (the
 * XDG autostart folder on Linux, the Run key on Windows, a LaunchAgent on macOS).
 */
object Autostart {
    private const val RUN = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private val home = System.getProperty("user.home")

    /** The entry's file on Linux and macOS. */
    internal val entry: File
        get() = if (Platform.isMac) File(home, "Library/LaunchAgents/dnz.launcher.plist")
        else File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "autostart/dnz-launcher.desktop")

    /**
     * When the value is absent, reg query exits non-zero, reg throws, and isSuccess turns that
     * into false.
     */
    fun isEnabled(): Boolean =
        if (Platform.isWindows) runCatching { reg("query", RUN, "/v", "DNZ Launcher") }.isSuccess else entry.isFile

    /** Turns the entry on or off; throws when the system refuses. */
    fun set(on: Boolean) {
        // The same command list feeds all three formats: quoted for the registry, <string>
        // elements for the plist, and escaped for the desktop file.
        val cmd = Updater.command(Updater.jar, "--background")
        when {
            Platform.isWindows ->
                if (on) reg("add", RUN, "/v", "DNZ Launcher", "/t", "REG_SZ", "/d", cmd.joinToString(" ") { "\\\"$it\\\"" }, "/f")
                else reg("delete", RUN, "/v", "DNZ Launcher", "/f")
            // Turning off an entry that is already absent succeeds; only a delete that fails
            // throws.
            !on -> if (entry.exists() && !entry.delete()) throw IOException("Cannot delete $entry")
            else -> {
                // The result of mkdirs is not checked; if the folder cannot be made, writeText
                // throws instead.
                entry.parentFile.mkdirs()
                entry.writeText(
                    if (Platform.isMac) """
                        <?xml version="1.0" encoding="UTF-8"?>
                        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                        <plist version="1.0"><dict>
                        <key>Label</key><string>dnz.launcher</string>
                        <key>ProgramArguments</key><array>${cmd.joinToString("") { "<string>${xml(it)}</string>" }}</array>
                        <key>RunAtLoad</key><true/>
                        </dict></plist>
                    """.trimIndent() + "\n"
                    else "[Desktop Entry]\nType=Application\nName=DNZ Launcher\nExec=" +
                        cmd.joinToString(" ") { "\"" + it.replace(Regex("[\"`$\\\\]"), "\\\\$0").replace("\\", "\\\\").replace("%", "%%") + "\"" } +
                        "\nX-GNOME-Autostart-enabled=true\n"
                )
            }
        }
    }

    /**
     * & is replaced first, so the &amp; in the &lt; it produces is not escaped a second time.
     */
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")

    private fun reg(vararg args: String) {
        val p = ProcessBuilder(listOf("reg") + args).redirectErrorStream(true).start()
        // stderr is merged into stdout, and the output is read to its end before waitFor, so a
        // full pipe cannot stall reg.
        p.inputStream.readBytes()
        if (p.waitFor() != 0) throw IOException("reg ${args[0]} failed")
    }
}
