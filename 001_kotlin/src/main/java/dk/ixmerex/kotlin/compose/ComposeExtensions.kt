/*
 * Provides Compose helpers that read the window's container size in both pixels and dp, and that
 * wrap content in a Box reacting to files dragged in from outside the window. Only drops carrying
 * a file list are passed on to the caller's callback.
 */
@file:Suppress("DEPRECATION_ERROR")

package dk.ixmerex.kotlin.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.DragData
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ExternalDragValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.onExternalDrag
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun getScreenSizeInfo(): ScreenSizeInfo {
    val density = LocalDensity.current
    val containerSize = LocalWindowInfo.current.containerSize
    val heightDp = with(density) { containerSize.height.toDp() }
    val widthDp = with(density) { containerSize.width.toDp() }
    // The result is remembered with density and container size as keys, so a new ScreenSizeInfo is
    // built only when either changes. Its pixel fields come from rounding the dp values back to
    // pixels: for example, 1600 px at density 2.0 gives 800 dp, which rounds back to 1600 px.
    return remember(
        density,
        containerSize
    ) {
        ScreenSizeInfo(
            heightPx = with(density) { heightDp.roundToPx() },
            widthPx = with(density) { widthDp.roundToPx() },
            heightDp = heightDp,
            widthDp = widthDp
        )
    }
}

/**
 * Returns true without checking the platform or the window.
 */
fun isDragFilesSupported(): Boolean {
    return true
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BoxWithDragFilesSupport(
    modifier: Modifier,
    onDrop: (List<String>) -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val draggingInProgress = remember { mutableStateOf(false) }

    fun onDragEntered(data: ExternalDragValue) {
        draggingInProgress.value = true
    }

    fun onDragExited() {
        draggingInProgress.value = false
    }

    fun onFilesDropped(data: ExternalDragValue) {
        draggingInProgress.value = false
        val dragData = data.dragData
        // Only a FilesList reaches onDrop, and any other kind of drag data is ignored.
        if (dragData is DragData.FilesList) {
            val files = dragData.readFiles()
            onDrop(files)
        }
    }
    Box(
        modifier = modifier.onExternalDrag(
            onDragStart = { onDragEntered(it) },
            onDragExit = { onDragExited() },
            onDrop = { onFilesDropped(it) })
    ) {
        content()
    }
}
