package dk.ixmerex.foldersync.database.model.v2

import dk.ixmerex.foldersync.enums.SyncConflictRule
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncFilterDefinition
import dk.ixmerex.foldersync.enums.SyncReplaceFileRule

/**
 * A pair of folders and how they are synced. A folder's id is its path on its provider.
 */
data class FolderPair(
    val id: Long,
    val name: String,
    val leftFolderId: String,
    val leftFolderDisplayPath: String = leftFolderId,
    val rightFolderId: String,
    val rightFolderDisplayPath: String = rightFolderId,
    val syncDirection: SyncDirection = SyncDirection.TwoWay,
    val syncDeletionEnabled: Boolean = false,
    val isDeleteAllowed: Boolean = false,
    val isDeleteWithoutConflict: Boolean = false,
    val onlySyncChanged: Boolean = false,
    val replaceFileRule: SyncReplaceFileRule = SyncReplaceFileRule.Always,
    val conflictRule: SyncConflictRule = SyncConflictRule.SkipFile,
    val preserveTimestamps: Boolean = true,
    val disableChecksumCalculation: Boolean = false,
    val useRecycleBin: Boolean = false,
    val useBackupScheme: Boolean = false,
    val backupSchemePattern: String? = null,
    val backupOnlyIfChanged: Boolean = false,
) {
    val isOneWay: Boolean
        get() = !isTwoWaySync()
}

fun FolderPair.isTwoWaySync() = syncDirection == SyncDirection.TwoWay

fun FolderPair.isToRightSync() = syncDirection == SyncDirection.ToRightFolder

fun FolderPair.isToLeftSync() = syncDirection == SyncDirection.ToLeftFolder

/**
 * An include or exclude rule; stringValue and longValue are the rule's argument.
 */
data class FolderPairFilter(
    val includeRule: Boolean,
    val syncRule: SyncFilterDefinition,
    val stringValue: String?,
    val longValue: Long,
)

/**
 * What started a sync of the pair.
 */
data class FolderPairSchedule(val folderPairId: Long, val name: String)

/**
 * An item as both sides held it after its last sync; checksums uppercased, times in ms.
 */
data class FolderPairSyncedFile(
    val folderPairId: Long,
    val itemKey: String,
    val leftMd5: String?,
    val rightMd5: String?,
    val leftSha1: String?,
    val rightSha1: String?,
    val leftModified: Long,
    val rightModified: Long,
    val leftSize: Long,
    val rightSize: Long,
)
