package dk.ixmerex.foldersync.services

import dk.ixmerex.kotlin.logging.Logger
import dk.ixmerex.kotlin.logging.tag

/**
 * Stand-in for Android's media scanner, which indexes a changed file for the gallery and music
 * apps. A desktop has no such index, so this only records the path in the debug log.
 */
class MediaScannerService {
    fun scanFile(path: String) {
        Logger.debug(tag(), "Media scan: $path")
    }
}
