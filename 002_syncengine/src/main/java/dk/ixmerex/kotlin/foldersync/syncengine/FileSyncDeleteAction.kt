/*
 * Groups what one delete step needs: the element, the provider and file to delete, and the sync
 * side.
 */
package dk.ixmerex.kotlin.foldersync.syncengine

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.foldersync.enums.SyncSource

data class FileSyncDeleteAction(
    val element: FileSyncElement,
    val provider: Provider,
    val file: ProviderFile,
    val deleteSource: SyncSource
)
