package dnz.launcher

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Any focus loss counts as a dismissal, including a click elsewhere.
 */
class TrayMenuWindowListener(private val onDismiss: () -> Unit) : WindowAdapter() {
    override fun windowLostFocus(e: WindowEvent) {
        // Close the popup once its window loses focus.
        onDismiss()
    }
}
