package dk.ixmerex.foldersync.extensions

import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.kotlin.logging.Logger

fun logDebug(value: Any?) {
    Logger.debug("FolderSync", value.toString())
}

/**
 * Logs the element's key and both actions, then its children's, each level indented by two spaces.
 */
fun printActionsForLog(element: FileSyncElement, tag: String, depth: Int) {
    Logger.log(tag, "  ".repeat(depth) + "${element.key} left=${element.leftAction} right=${element.rightAction}")
    element.children.forEach { printActionsForLog(it, tag, depth + 1) }
}
