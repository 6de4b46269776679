/*
 * Groups what one file transfer needs: the source side and provider, the file to copy, the
 * destination provider, and the target file and folder.
 */
package dk.ixmerex.kotlin.foldersync.syncengine

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.foldersync.database.model.v2.FolderPairSyncedFile
import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.foldersync.enums.SyncSource

/**
 * `syncRecord` is nullable, so an action can exist without a stored synced-file record.
 */
data class FileSyncTransferAction(
    val syncRecord: FolderPairSyncedFile?,
    val element: FileSyncElement,
    val fromFileSource: SyncSource,
    val fromProvider: Provider,
    val toProvider: Provider,
    val fromFile: ProviderFile,
    val targetFile: ProviderFile,
    val targetFolder: ProviderFile,
    val renameExistingTargetFile: Boolean
)
