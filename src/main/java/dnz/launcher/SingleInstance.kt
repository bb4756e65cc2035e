package dnz.launcher

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * One launcher at a time: the first start listens on a loopback port written to
 * ~/.dnzlauncher/instance.port; a later start connects there, asks the first to show its window
 * and gives up.
 */
object SingleInstance {
    internal val portFile = File(System.getProperty("user.home"), ".dnzlauncher/instance.port")

    /** Shows the main window; set by the window once it exists. Runs on the Swing thread. */
    var onShow: () -> Unit = {}

    /** True when this start may run; false when another launcher was asked to show itself. */
    fun claim(): Boolean {
        val port = runCatching { portFile.readText().trim().toInt() }.getOrNull()
        if (port != null) {
            val told = runCatching {
                Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                    s.soTimeout = 2000
                    s.getOutputStream().write("show\n".toByteArray())
                    s.getInputStream().bufferedReader().readLine() == "ok"
                }
            }.getOrDefault(false)
            if (told) return false
        }
        val socket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        portFile.parentFile.mkdirs()
        portFile.writeText(socket.localPort.toString())
        thread(isDaemon = true, name = "single-instance") {
            while (true) {
                val c = runCatching { socket.accept() }.getOrNull() ?: break
                runCatching {
                    c.use {
                        if (it.getInputStream().bufferedReader().readLine() == "show") {
                            SwingUtilities.invokeLater { onShow() }
                            it.getOutputStream().write("ok\n".toByteArray())
                        }
                    }
                }
            }
        }
        return true
    }
}
