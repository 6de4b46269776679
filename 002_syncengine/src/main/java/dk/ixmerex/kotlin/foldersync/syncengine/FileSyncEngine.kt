/*
 * Carries out a folder-pair sync whose per-item actions were already decided by an analysis tree,
 * and records what happened. sync opens both provider connections and may redirect one side of the
 * root into a dated backup folder. It then pre-counts the planned work with updateProgress, runs
 * syncElements, and drops history records for keys this run never visited. syncElements walks the
 * tree breadth-first: it does folder creation, history updates and conflict logging inline, and
 * queues transfers and deletes. All transfers run before any delete, so a failed transfer can
 * withdraw a delete queued for the same key; repository writes after a transfer go as runnables to
 * a thread pool that is drained before the result returns.
 */
package dk.ixmerex.kotlin.foldersync.syncengine

import dk.ixmerex.android.providers.Provider as FileProvider
import dk.ixmerex.android.providers.client.ftp.FtpCommonsNetClient
import dk.ixmerex.android.providers.client.ftp.FtpEdtFtpjClient
import dk.ixmerex.android.providers.client.localstorage.LocalStorageClient
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairSyncedFile
import dk.ixmerex.foldersync.database.model.v2.SyncLog
import dk.ixmerex.foldersync.database.model.v2.SyncLogItem
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.database.repo.v2.FolderPairSyncedFilesRepo
import dk.ixmerex.foldersync.domain.models.FileSyncAction
import dk.ixmerex.foldersync.domain.models.FileSyncAnalysisData
import dk.ixmerex.foldersync.domain.models.FileSyncCompletionData
import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.foldersync.domain.models.FileSyncElementStatus
import dk.ixmerex.foldersync.domain.models.containsLeftChanges
import dk.ixmerex.foldersync.domain.models.containsRightChanges
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncLogType
import dk.ixmerex.foldersync.enums.SyncSource
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.enums.invert
import dk.ixmerex.foldersync.exceptions.SyncFailedException
import dk.ixmerex.foldersync.filetransfer.ExistingFileOperation
import dk.ixmerex.foldersync.filetransfer.FileOperationsUtil
import dk.ixmerex.foldersync.filetransfer.FileTransferProgressInfo
import dk.ixmerex.foldersync.services.MediaScannerService
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.FileSyncProgress
import dk.ixmerex.foldersync.tasks.MyThreadPoolExecutor
import dk.ixmerex.kotlin.scope.HandleScope as CancellationToken
import dk.ixmerex.kotlin.util.parallelMap
import dk.ixmerex.kotlin.logging.tag
import dk.ixmerex.kotlin.logging.Logger as Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlin.time.measureTime

/**
 * Holds one run's collaborators together with the per-run state in historyMap and processedKeys.
 * processedKeys is never cleared, so a second sync call on the same instance would start with the
 * first call's keys. retries is passed along to every FileOperationsUtil call for folder creation,
 * deletion and transfer.
 */
class FileSyncEngine(
    private val cancellationToken: CancellationToken,
    private val preferenceManager: PreferenceManager,
    private val syncObserver: FileSyncObserverService,
    private val mediaScannerService: MediaScannerService,
    private val syncProgress: FileSyncProgress,
    private val folderPair: FolderPair,
    private val syncLog: SyncLog,
    private val leftProvider: FileProvider,
    private val rightProvider: FileProvider,
    private val providersAreUsingSameAccount: Boolean,
    historyMap: Map<String, FolderPairSyncedFile>,
    private val syncedFilesRepo: FolderPairSyncedFilesRepo,
    private val syncLogsRepo: SyncLogsRepo,
    private val tempFolder: File,
    private val retries: Int = 2
) {
    /**
     * Mutable copy of the passed-in history, keyed by item key. syncElements and
     * UpdatedSyncedFileTask replace entries in place as records are written. At the end of sync
     * its key set is compared against processedKeys.
     */
    private val historyMap = historyMap.toMutableMap()
    /**
     * Every item key that syncElements visits, whether or not the item succeeds. Items under a
     * folder that is not walked, for example one being deleted or transferred, are never added, so
     * their records are removed at the end of sync.
     */
    private val processedKeys = mutableSetOf<String>()

    /**
     * Runs the whole sync and returns syncElements' completion data. An exception that escapes
     * syncElements, such as a cancellation between folders or the name mismatch check, skips the
     * history cleanup but still reaches the finally that closes both connections.
     */
    fun sync(analysis: FileSyncAnalysisData): FileSyncCompletionData {
        try {
            Log.info(tag(), "##########################")
            Log.info(tag(), "Sync started...")
            Log.info(tag(), "##########################")

            // Both connections stay open for the whole run and are closed only in the finally
            // below, so every provider call in between goes through them.
            leftProvider.keepConnectionOpen()
            rightProvider.keepConnectionOpen()

            // A non-null direction means backup mode: this run writes into a dated subfolder on
            // the target side instead of straight into that side's root.
            if (analysis.direction != null) {
                Log.info(tag(), "Using backup mode.. direction=${analysis.direction}")
                val rootTree = analysis.root
                // A null or blank backupSchemePattern falls back to the default pattern, formatted
                // in the default locale. The default uses dots as separators in the time part.
                val backupFolderName = SimpleDateFormat(folderPair.backupSchemePattern.takeIf { !it.isNullOrBlank() } ?: "yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(Date())
                // The folder name is logged against the target side before deciding whether the
                // folder is needed, so it is recorded even when the branches below create nothing.
                syncLogsRepo.createSyncLogItem(
                    SyncLogItem(
                        0,
                        syncLog,
                        SyncLogType.BackupModeFolderName,
                        if (analysis.direction == SyncDirection.ToLeftFolder) SyncSource.Left else SyncSource.Right,
                        backupFolderName
                    )
                )

                // With backupOnlyIfChanged set, the folder is made only when some child has
                // left-side changes; with it unset, every left backup run makes or reuses one.
                if (analysis.direction == SyncDirection.ToLeftFolder && (!folderPair.backupOnlyIfChanged || rootTree.children.containsLeftChanges())) {
                    // The configured left root must exist. If getItem returns null, the run stops
                    // with SyncFailed and the finally still closes the connections.
                    val leftSyncRoot = leftProvider.getItem(folderPair.leftFolderId, true, cancellationToken) ?: throw SyncFailedException(
                        SyncStatus.SyncFailed
                    )
                    // A folder with this name may already exist, for example when the pattern
                    // yields a name used by an earlier run; it is then reused rather than created
                    // again.
                    val backupLeftDir = leftProvider.getItem(leftSyncRoot, backupFolderName, true, cancellationToken)
                    if (backupLeftDir == null) {
                        // Replacing the root's leftFile makes every child operation below use the
                        // backup folder as its parent instead of the real left root, while the
                        // children keep their analysed files.
                        analysis.root = rootTree.copy(leftFile = leftProvider.createFolder(leftSyncRoot, backupFolderName, cancellationToken))
                        Log.info(tag(), "Created left backup dir for sync: $backupFolderName")
                    } else {
                        analysis.root = rootTree.copy(leftFile = backupLeftDir)
                        Log.info(tag(), "Left backup dir for sync already exists: $backupFolderName")
                    }
                } else if (analysis.direction == SyncDirection.ToRightFolder && (!folderPair.backupOnlyIfChanged || rootTree.children.containsRightChanges())) {
                    // Mirror of the left branch for backups into the right folder, gated on
                    // right-side changes.
                    val rightSyncRoot = rightProvider.getItem(folderPair.rightFolderId, true, cancellationToken) ?: throw SyncFailedException(
                        SyncStatus.SyncFailed
                    )
                    val backupRightDir = rightProvider.getItem(rightSyncRoot, backupFolderName, true, cancellationToken)
                    if (backupRightDir == null) {
                        analysis.root = rootTree.copy(rightFile = rightProvider.createFolder(rightSyncRoot, backupFolderName, cancellationToken))
                        Log.info(tag(), "Created right backup dir for sync: $backupFolderName")
                    } else {
                        analysis.root = rootTree.copy(rightFile = backupRightDir)
                        Log.info(tag(), "Right backup dir for sync already exists: $backupFolderName")
                    }
                } else {
                    // No root replacement happens here, so the sync goes on with the tree exactly
                    // as analysed.
                    Log.info(tag(), "Backup dir not created, nothing to sync...")
                }
            }

            // Counting runs over the final root, after any backup redirection, and before any work
            // starts.
            updateProgress(analysis.root)

            val result = syncElements(analysis.root)
            // Remove the records of keys that were not processed during this sync
            val keysToRemove = (historyMap.keys - processedKeys)
            // Reached only after syncElements returned normally, which happens after it shut down
            // and awaited its database executor.
            syncedFilesRepo.deleteByFolderPairAndKeys(folderPair, keysToRemove)
            return result
        } finally {
            // Runs on success and on any exception, including a SyncFailedException from the
            // backup setup.
            leftProvider.shutdownConnection()
            rightProvider.shutdownConnection()
            Log.info(tag(), "Sync finished")
        }
    }

    /**
     * Walks the planned tree breadth-first and adds the planned work to syncProgress through each
     * counter's value; syncElements and the do* methods later adjust counters through increment
     * and decrement. It descends into every item where both sides are directories, whatever their
     * actions, so it can count items that syncElements never reaches.
     */
    private fun updateProgress(fileTreeRoot: FileSyncElement) {
        // Used as a FIFO queue: removeAt(0) takes the oldest folder and add appends child folders,
        // giving level-by-level order.
        val elements = mutableListOf(fileTreeRoot)
        while (elements.isNotEmpty()) {
            val folderElement = elements.removeAt(0)
            folderElement.children
                .forEach { elem ->
                    when (elem.leftAction) {
                        is FileSyncAction.Conflict -> syncProgress.conflicts++
                        is FileSyncAction.CreateFolder -> syncProgress.createdFolders.value++
                        is FileSyncAction.Delete ->
                            if (elem.leftFile.isDirectory) {
                                // The left file's type decides folder versus file here and also in
                                // the right-side branch below.
                                syncProgress.deletedFolders.value++
                            } else {
                                syncProgress.deletedFiles.value++
                            }
                        is FileSyncAction.Transfer -> {
                            // A left Transfer copies right to left, so the byte count comes from
                            // the right file; the right branch below uses the left file's size.
                            syncProgress.transferredFiles.value++
                            syncProgress.transferredBytes.value += elem.rightFile.size
                        }
                        else -> {} // None, NotFound and Ignore plan nothing
                    }
                    // Right-side counting mirrors the left side.
                    when (elem.rightAction) {
                        is FileSyncAction.Conflict -> {
                            // An item in conflict on both sides counts as one conflict, because
                            // the left branch already counted it.
                            if (elem.leftAction !is FileSyncAction.Conflict) {
                                syncProgress.conflicts++
                            }
                        }
                        is FileSyncAction.CreateFolder -> syncProgress.createdFolders.value++
                        is FileSyncAction.Delete ->
                            if (elem.leftFile.isDirectory) {
                                syncProgress.deletedFolders.value++
                            } else {
                                syncProgress.deletedFiles.value++
                            }
                        is FileSyncAction.Transfer -> {
                            syncProgress.transferredFiles.value++
                            syncProgress.transferredBytes.value += elem.leftFile.size
                        }
                        else -> {} // None, NotFound and Ignore plan nothing
                    }
                    // Every child counts as an item, folders included; processedFiles below counts
                    // only entries that are not folders on both sides and not ignored on both
                    // sides.
                    syncProgress.processedItems.value++
                    if (elem.leftFile.isDirectory && elem.rightFile.isDirectory) {
                        // Example: a child folder docs present on both sides is queued, and its
                        // own children are counted on a later pass, whatever docs' actions are.
                        elements.add(elem)
                    } else if (elem.leftAction is FileSyncAction.Ignore && elem.rightAction is FileSyncAction.Ignore) {
                        // Files ignored on both sides are not counted
                    } else {
                        // An item ignored on only one side still counts here, while syncElements'
                        // own check skips any item ignored on either side.
                        syncProgress.processedFiles.value++
                    }
                }
        }
    }

    /**
     * Processes the tree in two phases. First a breadth-first walk handles each item's left and
     * right actions: None, Ignore and CreateFolder are done at once, Conflict is only logged,
     * NotFound is skipped, and Delete and Transfer are queued. Then the queued transfers run, one
     * at a time or across threads, followed by the queued deletes, and the overall status is
     * settled. A failure on one item sets SyncFailed but does not stop the walk.
     */
    private fun syncElements(fileTreeRoot: FileSyncElement): FileSyncCompletionData {
        // Starts as SyncOK. Any failure below overwrites it with SyncFailed, and only an untouched
        // SyncOK can later become SyncConflict.
        val syncCompletionData = FileSyncCompletionData(SyncStatus.SyncOK)
        // Queue of folder elements whose leftFile and rightFile are the actual provider folders
        // that children are created in.
        val elements = mutableListOf(fileTreeRoot)
        // Transfers and deletes are collected during the walk and run only after it, so every
        // folder creation comes before any transfer or delete.
        val fileTransfers = mutableListOf<FileSyncTransferAction>()
        val fileDeletes = mutableListOf<FileSyncDeleteAction>()

        while (elements.isNotEmpty()) {
            // Cancellation is checked once per folder, outside the per-item try, so it ends the
            // sync instead of being recorded against an item.
            cancellationToken.throwIfCancelled()
            val folderElement = elements.removeAt(0)
            // These are the parents for any CreateFolder or Transfer among this folder's children;
            // for a folder created in this run they are the newly created provider folders.
            val leftElemFolder = folderElement.leftFile
            val rightElemFolder = folderElement.rightFile

            folderElement.children
                .forEach { item ->
                    val timeTaken = measureTime {
                        // Set only for folder children whose action on that side is None, Ignore
                        // or CreateFolder; both must be set for the child to be walked.
                        var newLeftFolder: ProviderFile? = null
                        var newRightFolder: ProviderFile? = null
                        val itemType = if (item.leftFile.isDirectory) "folder" else "file"

                        // Try to find a previous sync record based on item key (path)
                        val syncedFile = historyMap[item.key]
                        // Added before anything can fail, so even an item that errors is kept out
                        // of sync's final history cleanup.
                        processedKeys += item.key
                        Log.info(tag(), "Processing $itemType: ${item.key} (hasRecord: ${syncedFile != null})")

                        // This check sits outside the per-item try, so a name or type mismatch
                        // aborts the whole sync instead of marking one item as failed.
                        if (item.leftFile.name != item.rightFile.name || item.leftFile.isDirectory != item.rightFile.isDirectory) {
                            throw IllegalArgumentException("FileSyncElement lists are not of equal size")
                        }

                        // Local status that decides progress counting in the finally below; Delete
                        // and Transfer change it to Pending because their work, and its counting,
                        // happens later.
                        var elementStatus: FileSyncElementStatus = FileSyncElementStatus.Completed

                        Log.info(tag(), "Left  $itemType action: ${item.leftAction::class.java.simpleName}")
                        Log.info(tag(), "Right $itemType action: ${item.rightAction::class.java.simpleName}")

                        try {
                            when (val leftAction = item.leftAction) {
                                is FileSyncAction.NotFound -> {
                                    // Skip since file does not exist
                                }
                                is FileSyncAction.None -> {
                                    // A record is written only when neither side has anything to
                                    // do, storing both files and their checksums as the new
                                    // in-sync state. The right-side None branch writes nothing, so
                                    // the record is written once.
                                    if (item.rightAction is FileSyncAction.None) {
                                        val update = syncedFilesRepo.update(
                                            syncedFile = syncedFile,
                                            folderPair = folderPair,
                                            itemKey = item.key,
                                            leftFile = item.leftFile,
                                            rightFile = item.rightFile,
                                            leftChecksumMd5 = item.leftFile.md5Checksum,
                                            rightChecksumMd5 = item.rightFile.md5Checksum,
                                            leftChecksumSha = item.leftFile.sha1Checksum,
                                            rightChecksumSha = item.rightFile.sha1Checksum
                                        )
                                        // Keeps the in-memory map in step with the repository for
                                        // the rest of this run.
                                        historyMap[item.key] = update
                                    }
                                    // A folder on the left with nothing to do can still be walked
                                    // from this side.
                                    newLeftFolder = item.leftFile.takeIf { it.isDirectory }
                                }
                                is FileSyncAction.CreateFolder -> {
                                    try {
                                        // Creates the named folder under the current left parent;
                                        // the returned folder, not the planned one, becomes the
                                        // parent for this item's children.
                                        val leftFolder = FileOperationsUtil.createFolder(cancellationToken, leftProvider, leftElemFolder, item.leftFile.name, retries)
                                        // Checksums are null for a folder; the record pairs the
                                        // new left folder with the existing right one.
                                        val update = syncedFilesRepo.update(
                                            syncedFile = syncedFile,
                                            folderPair = folderPair,
                                            itemKey = item.key,
                                            leftFile = leftFolder,
                                            rightFile = item.rightFile,
                                            leftChecksumMd5 = null,
                                            rightChecksumMd5 = null,
                                            leftChecksumSha = null,
                                            rightChecksumSha = null
                                        )
                                        historyMap[item.key] = update
                                        syncProgress.createdFolders.increment()
                                        syncLogsRepo.createSyncLogItem(SyncLogItem(0, syncLog, SyncLogType.CreatedFolder, SyncSource.Left, item.key))
                                        newLeftFolder = leftFolder
                                    } catch (ex: Exception) {
                                        syncCompletionData.status = SyncStatus.SyncFailed
                                        // The catch decrements createdFolders and rethrows, so the
                                        // outer catch marks the item as Error and the right-side
                                        // action is never attempted.
                                        syncProgress.createdFolders.decrement()
                                        syncLogsRepo.createSyncLogItem(SyncLogItem(0, syncLog, SyncLogType.CreateFolderError, SyncSource.Left, item.key, message = ex.message))
                                        throw ex
                                    }
                                }
                                is FileSyncAction.Delete -> {
                                    // The element itself is queued so the delete can later set its
                                    // status and, for a folder, visit its children.
                                    elementStatus = FileSyncElementStatus.Pending
                                    fileDeletes.add(
                                        FileSyncDeleteAction(
                                            element = item,
                                            provider = leftProvider,
                                            file = item.leftFile,
                                            deleteSource = SyncSource.Left
                                        )
                                    )
                                }
                                is FileSyncAction.Transfer -> {
                                    // Copies right to left into the current left parent; rename
                                    // selects whether an existing target is renamed or
                                    // overwritten.
                                    elementStatus = FileSyncElementStatus.Pending
                                    fileTransfers.add(
                                        FileSyncTransferAction(
                                            syncRecord = syncedFile,
                                            element = item,
                                            fromFileSource = SyncSource.Right,
                                            fromProvider = rightProvider,
                                            toProvider = leftProvider,
                                            fromFile = item.rightFile,
                                            targetFile = item.leftFile,
                                            targetFolder = leftElemFolder,
                                            renameExistingTargetFile = leftAction.rename
                                        )
                                    )
                                }
                                is FileSyncAction.Conflict -> {
                                    // A conflict is only logged, with the reason's name as the
                                    // message; neither file is changed and a conflicting folder is
                                    // not walked.
                                    syncLogsRepo.createSyncLogItem(SyncLogItem(0, syncLog, SyncLogType.ConflictingModifications, SyncSource.Left, item.key, message = leftAction.reason.name))
                                }
                                is FileSyncAction.Ignore -> {
                                    // An ignored folder is still walked when the other side also
                                    // gives a folder, so its children keep their own actions.
                                    newLeftFolder = item.leftFile.takeIf { it.isDirectory }
                                }
                            }

                            // Runs only after the left action finished without exception; an
                            // exception on the left skips this whole block.
                            when (val rightAction = item.rightAction) {
                                is FileSyncAction.NotFound -> {
                                    // Skip since file does not exist
                                }
                                is FileSyncAction.None -> {
                                    // Writes no history, since the left None branch already covers
                                    // the case where both sides are None.
                                    newRightFolder = item.rightFile.takeIf { it.isDirectory }
                                }
                                is FileSyncAction.CreateFolder -> {
                                    try {
                                        // Mirror of the left CreateFolder: creates the folder
                                        // under the current right parent and records the existing
                                        // left file with the new right folder.
                                        val rightFolder = FileOperationsUtil.createFolder(cancellationToken, rightProvider, rightElemFolder, item.rightFile.name, retries)
                                        val update = syncedFilesRepo.update(
                                            syncedFile = syncedFile,
                                            folderPair = folderPair,
                                            itemKey = item.key,
                                            leftFile = item.leftFile,
                                            rightFile = rightFolder,
                                            leftChecksumMd5 = null,
                                            rightChecksumMd5 = null,
                                            leftChecksumSha = null,
                                            rightChecksumSha = null
                                        )
                                        historyMap[item.key] = update
                                        syncProgress.createdFolders.increment()
                                        syncLogsRepo.createSyncLogItem(SyncLogItem(0, syncLog, SyncLogType.CreatedFolder, SyncSource.Right, item.key))
                                        newRightFolder = rightFolder
                                    } catch (ex: Exception) {
                                        syncCompletionData.status = SyncStatus.SyncFailed
                                        syncProgress.createdFolders.decrement()
                                        syncLogsRepo.createSyncLogItem(SyncLogItem(0, syncLog, SyncLogType.CreateFolderError, SyncSource.Right, item.key, message = ex.message))
                                        throw ex
                                    }
                                }
                                is FileSyncAction.Delete -> {
                                    // Both sides can queue a delete for the same item; each entry
                                    // names its own provider, file and side.
                                    elementStatus = FileSyncElementStatus.Pending
                                    fileDeletes.add(
                                        FileSyncDeleteAction(
                                            element = item,
                                            provider = rightProvider,
                                            file = item.rightFile,
                                            deleteSource = SyncSource.Right
                                        )
                                    )
                                }
                                is FileSyncAction.Transfer -> {
                                    // Mirror of the left transfer, copying the left file into the
                                    // current right parent.
                                    elementStatus = FileSyncElementStatus.Pending
                                    fileTransfers.add(
                                        FileSyncTransferAction(
                                            syncRecord = syncedFile,
                                            element = item,
                                            fromFileSource = SyncSource.Left,
                                            fromProvider = leftProvider,
                                            toProvider = rightProvider,
                                            fromFile = item.leftFile,
                                            targetFile = item.rightFile,
                                            targetFolder = rightElemFolder,
                                            renameExistingTargetFile = rightAction.rename
                                        )
                                    )
                                }
                                is FileSyncAction.Conflict -> {
                                    // When both sides conflict, the left branch has already logged
                                    // it, so each item gets one conflict log entry.
                                    if (item.leftAction !is FileSyncAction.Conflict) {
                                        syncLogsRepo.createSyncLogItem(SyncLogItem(0, syncLog, SyncLogType.ConflictingModifications, SyncSource.Right, item.key, message = rightAction.reason.name))
                                    }
                                }
                                is FileSyncAction.Ignore -> {
                                    newRightFolder = item.rightFile.takeIf { it.isDirectory }
                                }
                            }

                            // Reached only when both actions ran without exception; Pending items
                            // get their final status from doTransferElement or doDeleteElement.
                            item.status = elementStatus

                            // If both have children recurse down further
                            if (item.leftFile.isDirectory && item.rightFile.isDirectory) {
                                // Example: a folder with left None and right CreateFolder yields
                                // the existing left folder and the new right one, so its children
                                // are walked with that right folder as their parent. A folder
                                // queued for Transfer or Delete, or in conflict, leaves one side
                                // null and is not walked.
                                if (newLeftFolder != null && newRightFolder != null) {
                                    elements.add(
                                        item.copy(
                                            leftFile = newLeftFolder,
                                            rightFile = newRightFolder
                                        )
                                    )
                                }
                            }
                        } catch (ex: Exception) {
                            // The failure is recorded on the item, and the walk moves on to the
                            // next sibling.
                            syncCompletionData.status = SyncStatus.SyncFailed
                            item.status = FileSyncElementStatus.Error(ex.message ?: "")
                            Log.error(tag(), ex, "Error processing $itemType: ${ex.message}")
                        } finally {
                            // elementStatus is the local variable, so an item that failed before
                            // being queued still counts as processed here. Pending items are
                            // counted when their transfer or delete finishes.
                            if (elementStatus == FileSyncElementStatus.Completed) {
                                syncProgress.processedItems.increment()
                                // Only files count as processed files, and only when neither side
                                // was ignored.
                                if (!item.leftFile.isDirectory && item.leftAction !is FileSyncAction.Ignore && item.rightAction !is FileSyncAction.Ignore) {
                                    syncProgress.processedFiles.increment()
                                }
                            }
                            // The observer hears about progress after every item, whether it
                            // succeeded or failed.
                            syncObserver.onProgress(syncProgress)
                        }
                    }
                    // The timing covers the whole item, including failed items and the finally
                    // block.
                    Log.info(tag(), "Item processing time: $timeTaken")
                }
        }

        // LinkedBlockingQueue with no capacity bound; the executor takes its pending database
        // tasks from here.
        val workQueue = LinkedBlockingQueue<Runnable>()
        // Repository writes that follow each transfer are submitted here rather than run inline on
        // the transfer thread; the pool is drained at the end of syncElements.
        val dbExecutor = MyThreadPoolExecutor(
            keepAliveTime = 10L,
            unit = TimeUnit.SECONDS,
            workQueue = workQueue
        )

        // Any FTP client on either side forces a single transfer thread; otherwise the thread
        // count from preferences applies.
        val transferThreads = if (leftProvider is FtpEdtFtpjClient || rightProvider is FtpEdtFtpjClient || leftProvider is FtpCommonsNetClient || rightProvider is FtpCommonsNetClient) {
            1 // FTP providers transfer on a single thread
        } else {
            preferenceManager.syncTransferThreadCount
        }

        // All the files to be deleted and transferred have been collected, process them from this point
        if (fileTransfers.isNotEmpty()) {
            Log.info(tag(), "Processing file transfers...")
            if (transferThreads > 1) {
                // This branch runs only when transferThreads is above one, and in that case it
                // equals the preference value passed here.
                fileTransfers.parallelMap(threads = preferenceManager.syncTransferThreadCount) {
                    // Removes every queued delete with this key, so a key whose transfer failed is
                    // not also deleted on the other side. With more than one thread this callback
                    // runs on parallelMap's worker threads, so the list is changed under its lock.
                    doTransferElement(it, syncCompletionData, { itemKey ->
                        val removed = synchronized(fileDeletes) { fileDeletes.removeAll { item -> item.element.key == itemKey } }
                        if (removed) {
                            Log.info(tag(), "Removed $itemKey from deletion tasks as transfer failed..")
                        }
                    }) {
                        dbExecutor.submit(it)
                    }
                }
            } else {
                // Single-threaded path: transfers run one after another on this thread, and a
                // failed one withdraws matching deletes immediately.
                fileTransfers.forEach {
                    doTransferElement(it, syncCompletionData, { itemKey ->
                        val removed = fileDeletes.removeAll { item -> item.element.key == itemKey }
                        if (removed) {
                            Log.info(tag(), "Removed $itemKey from deletion tasks as transfer failed..")
                        }
                    }) {
                        dbExecutor.submit(it)
                    }
                }
            }
            // One progress report after all transfers; doTransferElement itself reports only
            // through the item-changed and transfer-progress callbacks.
            syncObserver.onProgress(syncProgress)
        }

        // The queued deletes run only if the folder pair allows deletion (propagated deletes or moves).
        // The queue itself is not filtered by side here.
        if (fileDeletes.isNotEmpty() && (folderPair.syncDeletionEnabled || folderPair.isDeleteAllowed)) {
            Log.info(tag(), "Processing deletions...")
            // Deletes run in the order the walk met them, after every transfer has finished or
            // failed.
            fileDeletes.forEach {
                doDeleteElement(it, syncCompletionData)
            }
        }

        // syncProgress.conflicts is raised only by updateProgress, so the planned conflicts decide
        // this. They lower only an OK status; a run that also had failures stays SyncFailed.
        if (syncProgress.conflicts > 0 && syncCompletionData.status == SyncStatus.SyncOK) {
            syncCompletionData.status = SyncStatus.SyncConflict
        }

        // Waits for the queued repository writes so historyMap and the logs are complete before
        // the result is returned.
        dbExecutor.shutdownAndAwaitTermination()
        return syncCompletionData
    }

    /**
     * Stops the executor in two stages: an orderly shutdown with 60 seconds to finish, then
     * shutdownNow and another 60 seconds. If the calling thread is interrupted while waiting, the
     * pool is cancelled and the interrupt flag is set again.
     */
    private fun ExecutorService.shutdownAndAwaitTermination() {
        this.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!this.awaitTermination(60, TimeUnit.SECONDS)) {
                this.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!this.awaitTermination(60, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (ie: InterruptedException) {
            // (Re-)Cancel if current thread also interrupted
            this.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Deletes one queued file or folder or, with recordProgressOnly, only records a child of a
     * folder already deleted. Success logs the deletion and raises the deleted counters; failure
     * logs a DeletionError, sets SyncFailed and lowers the same counters. Every call that passes
     * the cancellation check counts one processed item and reports progress, nested calls
     * included.
     */
    private fun doDeleteElement(delete: FileSyncDeleteAction, syncCompletionData: FileSyncCompletionData, recordProgressOnly: Boolean = false) {
        cancellationToken.throwIfCancelled()

        try {
            Log.info(tag(), "Deleting ${delete.element.key}... (logOnly=$recordProgressOnly")
            // Nested calls skip both the provider delete and the per-key history delete. Their
            // child keys were never walked, so sync's final cleanup removes those records.
            if (!recordProgressOnly) {
                FileOperationsUtil.deleteFile(cancellationToken, delete.provider, delete.file, retries)
                syncedFilesRepo.deleteByFolderPairAndKey(folderPair, delete.element.key)
            }

            // Update media scanner to remove file from system
            if (!delete.file.isDirectory && delete.provider is LocalStorageClient) {
                // Local files are rescanned by path after deletion; folders and other providers
                // are not.
                mediaScannerService.scanFile(delete.file.path)
            }

            syncLogsRepo.createSyncLogItem(
                SyncLogItem(
                    0,
                    syncLog,
                    if (delete.file.isDirectory) SyncLogType.DeletedFolder else SyncLogType.DeletedFile,
                    delete.deleteSource,
                    delete.element.key
                )
            )

            if (delete.file.isDirectory) {
                syncProgress.deletedFolders.increment()
                // For a folder, children marked for deletion on the same side are recorded as deleted too
                delete.element.children.forEach {
                    // A child takes its action and file from the same side as the deleted folder.
                    // Example: deleting left folder a with left-deleted children a/x and a/y makes
                    // two nested calls that log and count them without touching the provider.
                    // Children with other actions on that side are left alone.
                    val action = if (delete.deleteSource == SyncSource.Left) it.leftAction else it.rightAction
                    if (action is FileSyncAction.Delete) {
                        doDeleteElement(
                            delete = delete.copy(
                                element = it,
                                file = if (delete.deleteSource == SyncSource.Left) it.leftFile else it.rightFile
                            ),
                            syncCompletionData = syncCompletionData,
                            recordProgressOnly = true
                        )
                    }
                }
            } else {
                syncProgress.deletedFiles.increment()
                syncProgress.processedFiles.increment()
            }

            // Nested calls mark each such child Completed too.
            delete.element.status = FileSyncElementStatus.Completed
            Log.info(tag(), "Deleted successfully")
        } catch (ex: Exception) {
            // A nested child's failure is handled inside its own call and never reaches the
            // parent's catch.
            syncLogsRepo.createSyncLogItem(
                SyncLogItem(
                    0,
                    syncLog,
                    SyncLogType.DeletionError,
                    delete.deleteSource,
                    delete.element.key,
                    message = ex.message
                )
            )
            syncCompletionData.status = SyncStatus.SyncFailed
            // Lowers deletedFolders for a folder, or deletedFiles and processedFiles for a file,
            // mirroring the counters raised on success.
            if (delete.file.isDirectory) {
                syncProgress.deletedFolders.decrement()
            } else {
                syncProgress.deletedFiles.decrement()
                syncProgress.processedFiles.decrement()
            }
            // The status carries the exception message, or an empty string when it has none.
            delete.element.status = FileSyncElementStatus.Error(ex.message ?: "")
            Log.error(tag(), ex, "Error deleting ${delete.element.key}: ${ex.message}")
        } finally {
            // processedItems rises on success and failure alike.
            syncProgress.processedItems.increment()
            syncObserver.onProgress(syncProgress)
        }
    }

    /**
     * Copies one queued file with FileOperationsUtil.transferFile and records the outcome. onError
     * lets the caller withdraw deletes for the same key when the copy fails. executeDbTask
     * receives each repository write as a Runnable, and syncElements submits those to its
     * executor. Success writes the new sync record, a TransferFile log entry and any partial-error
     * entry; failure writes a TransferError entry.
     */
    private fun doTransferElement(
        transfer: FileSyncTransferAction,
        syncCompletionData: FileSyncCompletionData,
        onError: (String) -> Unit,
        executeDbTask: (Runnable) -> Unit
    ) {
        // This check is outside the try, so a cancellation is not recorded as a transfer failure.
        cancellationToken.throwIfCancelled()

        try {
            Log.info(tag(), "Transferring ${transfer.element.key}...")
            // The key's stored record is removed before copying, so a failed transfer leaves no
            // record for this key in the repository.
            syncedFilesRepo.deleteByFolderPairAndKey(folderPair, transfer.element.key)

            // The target parent is the folder resolved during the walk. A target flagged dummyFile
            // is passed as null, leaving targetName to identify it.
            val result = FileOperationsUtil.transferFile(
                token = cancellationToken,
                tempFolder = tempFolder,
                itemKey = transfer.element.key,
                fromProvider = transfer.fromProvider,
                toProvider = transfer.toProvider,
                preserveTimestamps = folderPair.preserveTimestamps,
                canMove = FileOperationsUtil.canMoveFile(
                    transfer.fromProvider,
                    transfer.toProvider
                ),
                sameAccount = providersAreUsingSameAccount,
                fromFile = transfer.fromFile,
                targetParent = transfer.targetFolder,
                targetFile = if (!transfer.targetFile.dummyFile) transfer.targetFile else null,
                targetName = transfer.targetFile.name,
                existingFileAction = if (transfer.renameExistingTargetFile) ExistingFileOperation.Rename else ExistingFileOperation.Overwrite,
                progress = null,
                retries = retries,
                progressUpdated = {
                    onTransferProgress(transfer, it)
                },
                lastFileUpdated = {
                    syncObserver.onItemChanged(syncProgress, transfer.element.key)
                }
            )

            Log.info(tag(), "Saving synced file record..")
            // The source side keeps its original file and checksums, and the target side takes
            // result.toFile's. Example: with fromFileSource Left, leftFile is fromFile and
            // rightFile is result.toFile.
            executeDbTask(
                UpdatedSyncedFileTask(
                    syncedFilesRepo = syncedFilesRepo,
                    historyMap = historyMap,
                    syncedFile = transfer.syncRecord,
                    folderPair = folderPair,
                    itemKey = transfer.element.key,
                    leftFile = if (transfer.fromFileSource == SyncSource.Left) transfer.fromFile else result.toFile,
                    rightFile = if (transfer.fromFileSource == SyncSource.Right) transfer.fromFile else result.toFile,
                    leftChecksumMd5 = if (transfer.fromFileSource == SyncSource.Left) transfer.fromFile.md5Checksum else result.toFile.md5Checksum,
                    rightChecksumMd5 = if (transfer.fromFileSource == SyncSource.Right) transfer.fromFile.md5Checksum else result.toFile.md5Checksum,
                    leftChecksumSha1 = if (transfer.fromFileSource == SyncSource.Left) transfer.fromFile.sha1Checksum else result.toFile.sha1Checksum,
                    rightChecksumSha1 = if (transfer.fromFileSource == SyncSource.Right) transfer.fromFile.sha1Checksum else result.toFile.sha1Checksum
                )
            )

            // Update media scanner to add file to system
            if (transfer.toProvider is LocalStorageClient) {
                // Only a local target is rescanned, using the path of the file that was written.
                mediaScannerService.scanFile(result.toFile.path)
            }

            // The source is the inverse of fromFileSource, and the sizes are the bytes the
            // transfer read and wrote.
            executeDbTask(
                CreateSyncLogTask(
                    repo = syncLogsRepo,
                    item = SyncLogItem(
                        id = 0,
                        syncLog = syncLog,
                        type = SyncLogType.TransferFile,
                        source = transfer.fromFileSource.invert(),
                        item = transfer.element.key,
                        logSizeFrom = result.bytesRead,
                        logSizeTo = result.bytesWritten
                    )
                )
            )

            val errorType = result.errorType
            // A non-null errorType is logged as an extra entry naming errorItemName, after the
            // TransferFile entry and with zero sizes.
            if (errorType != null) {
                executeDbTask(
                    CreateSyncLogTask(
                        repo = syncLogsRepo,
                        item = SyncLogItem(
                            id = 0,
                            syncLog = syncLog,
                            type = errorType,
                            item = result.errorItemName,
                            source = transfer.fromFileSource.invert(),
                            logSizeFrom = 0,
                            logSizeTo = 0
                        )
                    )
                )
            }

            // Counters rise only after transferFile has returned, and the byte count uses the
            // source file's size.
            syncProgress.processedFiles.increment()
            syncProgress.transferredFiles.increment()
            syncProgress.transferredBytes.add(transfer.fromFile.size)

            transfer.element.status = FileSyncElementStatus.Completed
            Log.info(tag(), "Transferred successfully")
        } catch (ex: Exception) {
            Log.error(tag(), ex, "Error transferring file ${transfer.element.key}: ${ex.message}")
            // Withdraws any delete queued for this key, so the deletion phase will not remove it
            // on either side.
            onError(transfer.element.key)
            executeDbTask(
                CreateSyncLogTask(
                    repo = syncLogsRepo,
                    item = SyncLogItem(
                        id = 0,
                        syncLog = syncLog,
                        type = SyncLogType.TransferError,
                        source = transfer.fromFileSource.invert(),
                        item = transfer.element.key,
                        logSizeFrom = 0,
                        logSizeTo = 0,
                        message = ex.message
                    )
                )
            )
            syncObserver.onItemChanged(syncProgress, transfer.element.key)
            // These decrements mirror the success path's increments; transferredBytes is not
            // touched.
            syncProgress.processedFiles.decrement()
            syncProgress.transferredFiles.decrement()
            syncCompletionData.status = SyncStatus.SyncFailed
            transfer.element.status = FileSyncElementStatus.Error(ex.message ?: "")
        } finally {
            // Counts one processed item whether the transfer succeeded or failed; unlike
            // doDeleteElement, it sends no progress report here.
            syncProgress.processedItems.increment()
        }
    }

    /**
     * Forwards bytes done, total, speed and elapsed time to the observer, labelled with the item
     * key and the source file name.
     */
    private fun onTransferProgress(transfer: FileSyncTransferAction, info: FileTransferProgressInfo) {
        syncObserver.onTransferProgress(
            syncProgress = syncProgress,
            currentItem = transfer.element.key,
            done = info.bytesDone,
            total = info.bytesTotal,
            speed = info.speed,
            fileName = transfer.fromFile.name,
            elapsed = info.elapsed
        )
    }

    /**
     * Runnable that writes one sync record and stores the returned record in the map it was given
     * under itemKey. syncElements passes the engine's own historyMap, so the update replaces that
     * key's entry for the rest of the run.
     */
    class UpdatedSyncedFileTask(
        private val syncedFilesRepo: FolderPairSyncedFilesRepo,
        private val historyMap: MutableMap<String, FolderPairSyncedFile>,
        private val syncedFile: FolderPairSyncedFile?,
        private val folderPair: FolderPair,
        private val itemKey: String,
        private val leftFile: ProviderFile,
        private val rightFile: ProviderFile,
        private val leftChecksumMd5: String?,
        private val rightChecksumMd5: String?,
        private val leftChecksumSha1: String?,
        private val rightChecksumSha1: String?
    ) : Runnable {
        /**
         * The repository's returned record, not the syncedFile passed in, is what goes into the
         * map.
         */
        override fun run() {
            val update = syncedFilesRepo.update(
                syncedFile = syncedFile,
                folderPair = folderPair,
                itemKey = itemKey,
                leftFile = leftFile,
                rightFile = rightFile,
                leftChecksumMd5 = leftChecksumMd5,
                rightChecksumMd5 = rightChecksumMd5,
                leftChecksumSha = leftChecksumSha1,
                rightChecksumSha = rightChecksumSha1
            )
            historyMap[itemKey] = update
        }
    }

    /**
     * Runnable that inserts one SyncLogItem, so log writes go through the same executor as the
     * record updates.
     */
    class CreateSyncLogTask(
        private val repo: SyncLogsRepo,
        private val item: SyncLogItem
    ) : Runnable {
        override fun run() {
            repo.createSyncLogItem(item)
        }
    }
}
