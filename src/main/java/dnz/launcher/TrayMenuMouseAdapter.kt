package dnz.launcher

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

// Mouse handling for the tray icon: right-click opens the menu, left-click opens the window.
class TrayMenuMouseAdapter(
    private val menuAt: MutableState<Point?>,
    private val onOpen: () -> Unit,
) : MouseAdapter() {

    override fun mouseReleased(e: MouseEvent) {
        // Either BUTTON3 or a popup trigger opens the menu at the pointer.
        if (e.button == MouseEvent.BUTTON3 || e.isPopupTrigger) {
            // The screen point is read from the event now and stored to the state on the EDT.
            val p = e.locationOnScreen
            SwingUtilities.invokeLater { menuAt.value = p }
        } else if (e.button == MouseEvent.BUTTON1) {
            // Queued onto the EDT: hide the popup, then onOpen shows the window.
            SwingUtilities.invokeLater {
                // Clearing first means the menu never stays open over the window that onOpen
                // shows.
                menuAt.value = null
                onOpen()
            }
        }
    }
}
