/*
 * Logs a start-of-sync banner naming the folder pair, then the pair's display paths, the pair
 * itself and its schedule, only when logging is enabled.
 */
package dk.ixmerex.kotlin.foldersync.syncengine.util

import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairSchedule
import dk.ixmerex.foldersync.extensions.logDebug
import dk.ixmerex.kotlin.logging.Logger

fun logSyncInfo(tag: String, loggingEnabled: Boolean, folderPair: FolderPair, schedule: FolderPairSchedule) {
    // When `loggingEnabled` is false, nothing is built or logged.
    if (loggingEnabled) {
        val sb = StringBuilder()
        // The banner is built in full and sent as one `Logger.log` call, while the details after
        // it go through separate `logDebug` calls.
        sb.append("^^")
        sb.appendLine()
        sb.append("--------------------------------------------------------")
        sb.appendLine()
        sb.append("FileSyncTask started for folderPair: " + folderPair.name)
        sb.appendLine()
        sb.append("--------------------------------------------------------")
        sb.appendLine()
        Logger.log(tag, sb.toString())

        logDebug(folderPair.leftFolderDisplayPath)
        logDebug(folderPair.rightFolderDisplayPath)
        logDebug(folderPair)
        logDebug(schedule)
    }
}
