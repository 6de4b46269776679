package dk.ixmerex.foldersync.database.model.v2

import dk.ixmerex.foldersync.enums.SyncLogType
import dk.ixmerex.foldersync.enums.SyncSource

/**
 * One sync run of a folder pair; created is in epoch milliseconds.
 */
data class SyncLog(val id: Long, val folderPairId: Long, val created: Long)

data class SyncLogItem(
    val id: Long = 0,
    val syncLog: SyncLog?,
    val type: SyncLogType,
    val source: SyncSource,
    val item: String?,
    val logSizeFrom: Long = 0,
    val logSizeTo: Long = 0,
    val message: String? = null,
)
