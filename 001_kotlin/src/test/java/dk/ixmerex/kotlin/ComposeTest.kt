/*
 * Tests the Compose helpers in three settings. Screen size is read inside an off-screen
 * ImageComposeScene with a fixed pixel size and density. AnimatedItem is checked under
 * runComposeUiTest while a state value changes. File drops go to a real ComposeWindow by calling
 * its AWT drop target directly with hand-made events. The window is built, shown, used and
 * disposed only inside SwingUtilities.invokeAndWait blocks, so each step finishes on the event
 * thread before the next one starts.
 */
package dk.ixmerex.kotlin

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dk.ixmerex.kotlin.compose.BoxWithDragFilesSupport
import dk.ixmerex.kotlin.compose.ScreenSizeInfo
import dk.ixmerex.kotlin.compose.getScreenSizeInfo
import dk.ixmerex.kotlin.compose.isDragFilesSupported
import dk.ixmerex.kotlin.util.compose.widget.AnimatedItem
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)
class ComposeTest {
    @Test
    fun `screen size gives the container's pixels and their dp`() {
        // Stays null unless the content is composed, so the final assertion also shows that render
        // composed it.
        var info: ScreenSizeInfo? = null
        // The density of 2 makes 200 x 100 pixels come out as 100 x 50 dp, which the assertion
        // below expects.
        val scene = ImageComposeScene(width = 200, height = 100, density = Density(2f)) {
            info = getScreenSizeInfo()
        }
        scene.render()
        // The scene is closed before the check; info was captured while it was open.
        scene.close()
        // The constructor takes height before width, so heightPx = 100 and widthPx = 200 match the
        // scene's 200 wide by 100 high.
        assertEquals(ScreenSizeInfo(heightPx = 100, widthPx = 200, heightDp = 50.dp, widthDp = 100.dp), info)
    }

    @Test
    fun `animated item shows its text and the new amount`() = runComposeUiTest {
        // A snapshot state, so assigning 42 below makes AnimatedItem recompose with the new
        // amount.
        var amount by mutableStateOf(3L)
        setContent { AnimatedItem(text = "Files", amount = amount, limit = 1) }
        onNodeWithText("Files").assertExists()
        onNodeWithText("3").assertExists()
        amount = 42L
        // Lets recomposition and any running animation settle before looking for the new text.
        waitForIdle()
        onNodeWithText("42").assertExists()
    }

    /**
     * Plays a whole drag on the window's DropTarget on the calling thread: dragEnter first, then
     * drop, both carrying the same Transferable. Callers run it inside invokeAndWait. The events
     * are subclassed so that their data and flavors come from the given Transferable, not from the
     * drop target context, which has no real drag behind it. The accept, reject and complete calls
     * do nothing.
     */
    private fun drop(window: ComposeWindow, transferable: Transferable) {
        val target = window.dropTarget
        val context = target.dropTargetContext
        // Inside the 300 x 300 window that the test opens.
        val at = Point(50, 50)
        // The same action is given as both the drop action and the source actions, so the copy is
        // always offered.
        target.dragEnter(object : DropTargetDragEvent(context, at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            override fun getTransferable() = transferable
            override fun getCurrentDataFlavors(): Array<DataFlavor> = transferable.transferDataFlavors
            override fun isDataFlavorSupported(flavor: DataFlavor) = transferable.isDataFlavorSupported(flavor)
            override fun acceptDrag(dragOperation: Int) {}
            override fun rejectDrag() {}
        })
        // The drop follows the enter, in the order a real drag produces.
        target.drop(object : DropTargetDropEvent(context, at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            override fun getTransferable() = transferable
            override fun getCurrentDataFlavors(): Array<DataFlavor> = transferable.transferDataFlavors
            override fun isDataFlavorSupported(flavor: DataFlavor) = transferable.isDataFlavorSupported(flavor)
            override fun acceptDrop(dropAction: Int) {}
            override fun rejectDrop() {}
            override fun dropComplete(success: Boolean) {}
        })
    }

    @Test
    fun `files dropped on the box reach onDrop, text does not`() {
        // The drop test means something only where the host reports file dragging as supported.
        assertTrue(isDragFilesSupported())
        val dropped = mutableListOf<List<String>>()
        lateinit var window: ComposeWindow
        // The window is built and shown on the event thread, and the call waits, so window is set
        // before the drops use it.
        SwingUtilities.invokeAndWait {
            window = ComposeWindow()
            window.setSize(300, 300)
            window.setContent {
                // Each call to onDrop adds one list, so the final check counts the drops that
                // reached the box.
                BoxWithDragFilesSupport(modifier = Modifier.fillMaxSize(), onDrop = { dropped += it }) {}
            }
            window.isVisible = true
        }
        // Offers only the file list flavor, the way a file manager's drag would.
        val files = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor) = listOf(File("/tmp/a.txt"), File("/tmp/b.txt"))
        }
        try {
            // The plain text drop comes first. The expected result holds a single list, so this
            // drop must not reach onDrop.
            SwingUtilities.invokeAndWait { drop(window, StringSelection("just text")) }
            SwingUtilities.invokeAndWait { drop(window, files) }
        } finally {
            // Disposed in finally, so a failing drop does not leave the window open.
            SwingUtilities.invokeAndWait { window.dispose() }
        }
        // One list for the file drop, holding each File as a "file:" URI string in the order
        // given.
        assertEquals(listOf(listOf("file:/tmp/a.txt", "file:/tmp/b.txt")), dropped)
    }
}
