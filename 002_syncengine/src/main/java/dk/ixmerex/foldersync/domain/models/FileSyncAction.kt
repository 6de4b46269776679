package dk.ixmerex.foldersync.domain.models

/**
 * What the sync does to one side of an item.
 */
sealed class FileSyncAction {
    data object None : FileSyncAction()
    data object NotFound : FileSyncAction()
    data object CreateFolder : FileSyncAction()
    data object Delete : FileSyncAction()

    /**
     * Copies the other side's file here; with rename, an existing file is kept under a new name.
     */
    data class Transfer(val existingFile: Boolean, val rename: Boolean = false) : FileSyncAction()
    data class Conflict(val reason: FileChangeReason) : FileSyncAction()
    data class Ignore(val reason: FileIgnoreReason) : FileSyncAction()
}

enum class FileChangeReason { FirstTimeSeen, ChecksumChanged, ModifiedTimeChanged, SizeChanged }

sealed class FileIgnoreReason {
    data class ProviderLimitation(val reason: String) : FileIgnoreReason()
    data object OnlineOnlyFile : FileIgnoreReason()
    data object FolderSyncRecycleBin : FileIgnoreReason()
    data object NotMatchingFilters : FileIgnoreReason()
}
