package dk.ixmerex.foldersync.domain.models

import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.android.providers.file.createChildFile
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncSource
import dk.ixmerex.foldersync.enums.SyncStatus

/**
 * One item of the analysed tree: its key (the path relative to the pair's root, a folder's ending
 * in "/"), the file and the action on each side, and the items below it.
 */
data class FileSyncElement(
    val key: String,
    var leftAction: FileSyncAction,
    val leftFile: ProviderFile,
    var rightAction: FileSyncAction,
    val rightFile: ProviderFile,
    val children: MutableList<FileSyncElement> = mutableListOf(),
    var status: FileSyncElementStatus = FileSyncElementStatus.Pending,
) {
    // Kept out of the primary constructor, so that equals, hashCode and toString never walk up.
    var parent: FileSyncElement? = null
        private set

    constructor(
        key: String,
        leftAction: FileSyncAction,
        leftFile: ProviderFile,
        rightAction: FileSyncAction,
        rightFile: ProviderFile,
        parent: FileSyncElement?,
    ) : this(key, leftAction, leftFile, rightAction, rightFile) {
        this.parent = parent
    }
}

sealed class FileSyncElementStatus {
    data object Pending : FileSyncElementStatus()
    data object Completed : FileSyncElementStatus()
    data class Error(val message: String) : FileSyncElementStatus()
}

/**
 * The analysed tree; direction is the backup side's direction in backup mode, otherwise null.
 */
data class FileSyncAnalysisData(var root: FileSyncElement, val direction: SyncDirection?)

data class FileSyncCompletionData(var status: SyncStatus)

private fun FileSyncAction.changesSide() =
    this is FileSyncAction.CreateFolder || this is FileSyncAction.Transfer || this is FileSyncAction.Delete

/**
 * True when an element in the list or below it creates, transfers or deletes on the left side.
 */
fun List<FileSyncElement>.containsLeftChanges(): Boolean =
    any { it.leftAction.changesSide() || it.children.containsLeftChanges() }

fun List<FileSyncElement>.containsRightChanges(): Boolean =
    any { it.rightAction.changesSide() || it.children.containsRightChanges() }

/**
 * This folder keeps content, so it and its ancestors are not deleted: on both sides for TwoWay or
 * no direction, on the target side for a one-way direction.
 */
fun FileSyncElement.disallowDeletion(direction: SyncDirection = SyncDirection.TwoWay) {
    var element: FileSyncElement? = this
    while (element != null) {
        if (direction != SyncDirection.ToRightFolder && element.leftAction is FileSyncAction.Delete) {
            element.leftAction = FileSyncAction.None
        }
        if (direction != SyncDirection.ToLeftFolder && element.rightAction is FileSyncAction.Delete) {
            element.rightAction = FileSyncAction.None
        }
        element = element.parent
    }
}

private const val RECYCLE_BIN = "foldersync-recyclebin"

/**
 * Keeps what the sync deletes: each file with Delete on a side gets a copy at that side's
 * /foldersync-recyclebin/<relative path>. A copy is an element whose side gets Transfer from the
 * file about to be deleted (standing on the other side of the element), with the folders above it
 * created where missing, so the engine makes the copies before it runs the deletes.
 */
fun createRecycleBinStructure(root: FileSyncElement) {
    val binKey = "/$RECYCLE_BIN/"
    val deleted = mutableListOf<Pair<FileSyncElement, SyncSource>>()
    val folders = mutableListOf(root)
    while (folders.isNotEmpty()) {
        folders.removeAt(0).children.filter { it.key != binKey }.forEach { element ->
            if (element.leftFile.isDirectory) {
                folders.add(element)
            } else {
                if (element.leftAction is FileSyncAction.Delete) deleted += element to SyncSource.Left
                if (element.rightAction is FileSyncAction.Delete) deleted += element to SyncSource.Right
            }
        }
    }
    if (deleted.isEmpty()) return

    val keep = FileSyncAction.Ignore(FileIgnoreReason.FolderSyncRecycleBin)
    fun binFolder(parent: FileSyncElement, name: String): FileSyncElement {
        val key = parent.key + name + "/"
        return parent.children.firstOrNull { it.key == key } ?: FileSyncElement(
            key = key,
            leftAction = keep,
            leftFile = createChildFile(parent.leftFile, name, true).apply { dummyFile = true },
            rightAction = keep,
            rightFile = createChildFile(parent.rightFile, name, true).apply { dummyFile = true },
            parent = parent
        ).also { parent.children.add(it) }
    }

    deleted.forEach { (element, side) ->
        var folder = binFolder(root, RECYCLE_BIN)
        element.key.trim('/').split('/').dropLast(1).forEach { folder = binFolder(folder, it) }
        // A bin folder that does not exist on this side yet is created there, and so are those above it.
        var above: FileSyncElement? = folder
        while (above != null && above !== root) {
            if (side == SyncSource.Left && above.leftFile.dummyFile) above.leftAction = FileSyncAction.CreateFolder
            if (side == SyncSource.Right && above.rightFile.dummyFile) above.rightAction = FileSyncAction.CreateFolder
            above = above.parent
        }
        val source = if (side == SyncSource.Left) element.leftFile else element.rightFile
        val sideFolder = if (side == SyncSource.Left) folder.leftFile else folder.rightFile
        val copy = createChildFile(sideFolder, source.name, false).apply { dummyFile = true }
        val transfer = FileSyncAction.Transfer(existingFile = false)
        folder.children.add(
            if (side == SyncSource.Left) {
                FileSyncElement(folder.key + source.name, transfer, copy, keep, source, folder)
            } else {
                FileSyncElement(folder.key + source.name, keep, source, transfer, copy, folder)
            }
        )
    }
}
