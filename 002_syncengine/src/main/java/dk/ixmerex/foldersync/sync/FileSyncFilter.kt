package dk.ixmerex.foldersync.sync

import dk.ixmerex.android.providers.file.ProviderFile

interface FileSyncFilter {
    /**
     * True when the item with this key is left out of the sync.
     */
    fun excludeFile(file: FileSyncFilterInfo, fileKey: String): Boolean
}

/**
 * What the filters read of an item; parentKey is the name of the folder holding it, modifiedTime is
 * in epoch milliseconds.
 */
data class FileSyncFilterInfo(
    val name: String,
    val isDirectory: Boolean,
    val parentKey: String?,
    val modifiedTime: Long?,
    val size: Long,
    val isReadOnly: Boolean,
    val isHidden: Boolean,
)

fun ProviderFile.toSyncFilterFile(): FileSyncFilterInfo {
    return FileSyncFilterInfo(
        name = name,
        isDirectory = isDirectory,
        parentKey = path.trimEnd('/').substringBeforeLast('/', "").substringAfterLast('/').ifEmpty { null },
        modifiedTime = modified?.time,
        size = size,
        isReadOnly = isReadOnly,
        isHidden = isHidden
    )
}
