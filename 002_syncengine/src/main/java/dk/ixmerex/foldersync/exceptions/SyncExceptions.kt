/*
 * Exceptions that carry either a failed sync's status or the path of a missing folder.
 */
package dk.ixmerex.foldersync.exceptions

import dk.ixmerex.foldersync.enums.SyncStatus

class SyncFailedException(val status: SyncStatus) : Exception("Sync failed: $status")

class FolderNotFoundException(val path: String) : Exception("Folder not found: $path")
