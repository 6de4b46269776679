/*
 * Receives the sync's progress callbacks and turns each one into a debug line. The counts, the
 * current item and the per-file transfer figures come from the caller and are logged only, never
 * kept.
 */
package dk.ixmerex.foldersync.sync.observer

import dk.ixmerex.kotlin.logging.Logger
import dk.ixmerex.kotlin.logging.tag

/**
 * Hears the sync's progress; on the desktop it writes it to the debug log.
 */
class FileSyncObserverService {
    fun onProgress(syncProgress: FileSyncProgress) {
        Logger.debug(tag(), "Progress: $syncProgress")
    }

    /**
     * syncProgress is not read here; only the item's name is logged.
     */
    fun onItemChanged(syncProgress: FileSyncProgress, currentItem: String) {
        Logger.debug(tag(), "Current item: $currentItem")
    }

    fun onTransferProgress(
        syncProgress: FileSyncProgress,
        currentItem: String,
        done: Long,
        total: Long,
        speed: Long,
        fileName: String,
        elapsed: Long
    ) {
        Logger.debug(tag(), "Transferring $fileName: $done of $total bytes, $speed bytes/s, $elapsed ms")
    }
}
