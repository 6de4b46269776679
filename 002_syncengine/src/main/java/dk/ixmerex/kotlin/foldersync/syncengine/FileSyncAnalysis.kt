/*
 * Builds a sync plan for one folder pair by walking the left and right folder trees side by side
 * and deciding, for each entry, what action each side needs. analyze resolves both root folders,
 * can redirect the target side into a date-named backup folder, and then works through a
 * first-in-first-out queue of FileSyncElement nodes. For each folder it lists both sides, pairs
 * entries by name, applies the filters, and compares the entries against historyMap records from
 * earlier syncs. Results are attached as children of the current node, and a parent is marked
 * against deletion when a child has to stay. Both providers keep a connection open for the whole
 * run and are shut down in a finally block; a missing root is written to the sync log before
 * FolderNotFoundException is thrown.
 */
package dk.ixmerex.kotlin.foldersync.syncengine

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.client.localstorage.LocalStorageClient
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.android.providers.file.createChildFile
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairSyncedFile
import dk.ixmerex.foldersync.database.model.v2.SyncLog
import dk.ixmerex.foldersync.database.model.v2.SyncLogItem
import dk.ixmerex.foldersync.database.model.v2.isToLeftSync
import dk.ixmerex.foldersync.database.model.v2.isToRightSync
import dk.ixmerex.foldersync.database.model.v2.isTwoWaySync
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.domain.models.FileSyncAction
import dk.ixmerex.foldersync.domain.models.FileSyncAnalysisData
import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.foldersync.domain.models.createRecycleBinStructure
import dk.ixmerex.foldersync.domain.models.disallowDeletion
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncLogType
import dk.ixmerex.foldersync.enums.SyncSource
import dk.ixmerex.foldersync.exceptions.FolderNotFoundException
import dk.ixmerex.foldersync.extensions.printActionsForLog
import dk.ixmerex.foldersync.filetransfer.FileOperationsUtil
import dk.ixmerex.kotlin.scope.HandleScope as CancellationToken
import dk.ixmerex.kotlin.logging.Logger
import dk.ixmerex.kotlin.logging.tagFor as logTag
import dk.ixmerex.kotlin.retry.retry
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncAnalysisUtil
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncV2Filtering

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds everything one analysis run needs. historyMap is looked up by the relative paths that
 * analyze builds: a folder key ends in a slash, as in "/Photos/", and a file key does not, as in
 * "/Photos/a.jpg". syncLogsRepo and syncLog are read only by logFolderNotFound, so both can stay
 * null when no sync log should be written. retries is passed to every retry call, with a default
 * of 2.
 */
class FileSyncAnalysis(
    private val cancellationToken: CancellationToken,
    private val preferenceManager: PreferenceManager,
    private val syncLogsRepo: SyncLogsRepo? = null,
    private val syncLog: SyncLog? = null,
    private val folderPair: FolderPair,
    private val leftProvider: Provider,
    private val rightProvider: Provider,
    private val historyMap: Map<String, FolderPairSyncedFile>,
    private val filters: FileSyncV2Filtering,
    private val retries: Int = 2
) {
    /**
     * Returns the root FileSyncElement tree wrapped in FileSyncAnalysisData, with every reachable
     * child carrying a left and a right action. It throws FolderNotFoundException when either root
     * cannot be resolved. Cancellation and listing errors also propagate out of it, and in every
     * one of these cases the finally block still closes both connections.
     */
    fun analyze(): FileSyncAnalysisData {

        try {

            // Only this start banner depends on the logging preference; the Logger.log calls later
            // in the method run unconditionally.
            if (preferenceManager.getLoggingEnabled()) {
                Logger.log(logTag(this), "##########################")
                Logger.log(logTag(this), "Analysis started...")
                Logger.log(logTag(this), "##########################")
                Logger.log(logTag(this), "Left folder, id=${folderPair.leftFolderId}, displayPath=${folderPair.leftFolderDisplayPath}")
                Logger.log(logTag(this), "Right folder, id=${folderPair.rightFolderId}, displayPath=${folderPair.rightFolderDisplayPath}")
            }

            // Opened before the first getItem call so that the root lookups, listings and checksum
            // reads all run on kept-open connections; the matching shutdownConnection calls sit in
            // the finally block.
            this.leftProvider.keepConnectionOpen()
            this.rightProvider.keepConnectionOpen()

            // The root lookup is wrapped in retry with the configured retry count and a 1000L
            // argument. Only a null result after that counts as a missing folder: it is logged for
            // the Left source and then thrown, so the right root is never fetched.
            val rootLeft =
                retry(retries, 1000L) { leftProvider.getItem(folderPair.leftFolderId, true, cancellationToken) }
            if (rootLeft == null) {
                logFolderNotFound(
                    SyncSource.Left,
                    folderPair.leftFolderDisplayPath
                )
                throw FolderNotFoundException(folderPair.leftFolderDisplayPath)
            }
            // Same lookup for the right root; it is reached only after the left root was found.
            val rootRight =
                retry(retries, 1000L) { rightProvider.getItem(folderPair.rightFolderId, true, cancellationToken) }
            if (rootRight == null) {
                logFolderNotFound(
                    SyncSource.Right,
                    folderPair.rightFolderDisplayPath
                )
                throw FolderNotFoundException(folderPair.rightFolderDisplayPath)
            }

            // These are vars because backup mode may swap the target side for a child folder,
            // while the other side keeps its root.
            var leftFolder: ProviderFile = rootLeft
            var rightFolder: ProviderFile = rootRight

            // In backup mode, sync into a date-named subfolder on the target side.
            if (folderPair.useBackupScheme) {
                Logger.log(logTag(this), "Using backup mode..")
                // A null or blank pattern falls back to "yyyy-MM-dd HH.mm.ss", and formatting uses
                // the device's default locale. The name comes from the current time, so the
                // default pattern gives a different folder name for each run that starts in a
                // different second.
                val dateFormat = SimpleDateFormat(
                    folderPair.backupSchemePattern.let { if (it.isNullOrBlank()) "yyyy-MM-dd HH.mm.ss" else it },
                    Locale.getDefault()
                )
                val backupFolderName = dateFormat.format(Date())
                // Only the two one-way directions get a backup subfolder. For any other direction
                // both roots are left unchanged, but the direction is still recorded in
                // FileSyncAnalysisData below.
                if (folderPair.syncDirection == SyncDirection.ToLeftFolder) {
                    // An existing backup folder with this name is reused. If there is none, a
                    // child ProviderFile is built and flagged dummyFile, so the traversal skips
                    // listing it and treats that side as empty; every source entry then shows up
                    // as missing on the target.
                    leftFolder = leftProvider.getItem(rootLeft, backupFolderName, true, cancellationToken)
                        ?: createChildFile(rootLeft, backupFolderName, true).also {
                            it.dummyFile = true
                        }
                } else if (folderPair.syncDirection == SyncDirection.ToRightFolder) {
                    rightFolder = rightProvider.getItem(rootRight, backupFolderName, true, cancellationToken)
                        ?: createChildFile(rootRight, backupFolderName, true).also {
                            it.dummyFile = true
                        }
                }
            }

            // The root pairs the two effective folders under key "/" with no action of its own.
            // direction is filled only in backup mode and is null otherwise.
            val analysisData = FileSyncAnalysisData(
                root = FileSyncElement(
                    key = "/",
                    leftAction = FileSyncAction.None,
                    leftFile = leftFolder,
                    rightAction = FileSyncAction.None,
                    rightFile = rightFolder,
                    parent = null
                ),
                direction = if (folderPair.useBackupScheme) {
                    folderPair.syncDirection
                } else {
                    null
                }
            )

            // Works as a FIFO queue: removeAt(0) takes the oldest entry, so folders are processed
            // level by level, starting at the root.
            val elements = ArrayList<FileSyncElement>()
            elements.add(analysisData.root)
            while (elements.isNotEmpty()) {
                // Cancellation is checked once per folder, before any listing or checksum work for
                // that folder.
                cancellationToken.throwIfCancelled()
                val current = elements.removeAt(0)
                val currentPath = current.key
                Logger.log(logTag(this), "### Traversing folder: ${currentPath}")
                var left: List<ProviderFile> = emptyList()
                // A dummy side was never created on the provider, so it is not listed. Its empty
                // list makes every entry on the other side look unmatched.
                if (!current.leftFile.dummyFile) {
                    left = retry(retries) {
                        leftProvider.listFiles(current.leftFile, false, cancellationToken)
                    }
                }
                var right: List<ProviderFile> = emptyList()
                if (!current.rightFile.dummyFile) {
                    right = retry(retries) {
                        rightProvider.listFiles(current.rightFile, false, cancellationToken)
                    }
                }

                // This is re-evaluated for every folder in the queue, using the same two providers
                // each time.
                val useSha1 =
                    FileOperationsUtil.shouldUseSha1Checksum(leftProvider, rightProvider)
                // Checksums are computed only for sides served by LocalStorageClient, and only for
                // non-directory entries. They are set on the ProviderFile objects before
                // compareFiles reads them.
                if (!folderPair.disableChecksumCalculation && leftProvider is LocalStorageClient) {
                    Logger.log(
                        logTag(this),
                        "### Calculating checksums for left files on device (MD5=true,SHA1=$useSha1)..."
                    )
                    // Checksums are written into the listed ProviderFile objects themselves. Those
                    // same objects are later passed to compareFiles, so this step has to finish
                    // before the comparison loops run.
                    left.filter { !it.isDirectory }.forEach {
                        it.md5Checksum = leftProvider.getFileChecksumMD5(it)
                        if (useSha1) {
                            it.sha1Checksum = leftProvider.getFileChecksumSHA1(it)
                        }
                    }
                    Logger.log(logTag(this), "### Calculating checksums complete!")
                }
                // This is checked independently of the left side, so when both providers are
                // LocalStorageClient, both sides get checksums.
                if (!folderPair.disableChecksumCalculation && rightProvider is LocalStorageClient) {
                    Logger.log(
                        logTag(this),
                        "### Calculating checksums for right files on device (MD5=true,SHA1=$useSha1)..."
                    )
                    right.filter { !it.isDirectory }.forEach {
                        it.md5Checksum = rightProvider.getFileChecksumMD5(it)
                        if (useSha1) {
                            it.sha1Checksum = rightProvider.getFileChecksumSHA1(it)
                        }
                    }
                    Logger.log(logTag(this), "### Calculating checksums complete!")
                }

                Logger.log(
                    logTag(this),
                    "### Folder children: left=${if (current.leftFile.dummyFile) "NA" else left.size}, right=${if (current.rightFile.dummyFile) "NA" else right.size}"
                )

                // The listing is split into folders and files, and each group is matched
                // separately by name. These are mutable copies because matched right-side entries
                // are removed from them as they are paired.
                val directoriesLeft: MutableList<ProviderFile> = left.filter { it.isDirectory }.toMutableList()
                val directoriesRight: MutableList<ProviderFile> = right.filter { it.isDirectory }.toMutableList()
                val filesLeft: MutableList<ProviderFile> = left.filter { !it.isDirectory }.toMutableList()
                val filesRight: MutableList<ProviderFile> = right.filter { !it.isDirectory }.toMutableList()

                // ***********************************************************//
                // Check differences in directories...
                for (dir in directoriesLeft) {
                    // Get relative path to dir
                    val path = currentPath + dir.name + "/"

                    // Get cache entry for file, if present
                    val historyRecord = historyMap[path]

                    // check if file is available for right plane
                    val rightDir = directoriesRight.firstOrNull { it.name == dir.name }
                    // Removing the paired right folder keeps it out of the right-side folder loop
                    // below, so a folder that exists on both sides produces exactly one element.
                    if (rightDir != null) {
                        directoriesRight.remove(rightDir)
                    }
                    // These None defaults stay in place when the folder exists on both sides. Such
                    // a pair is queued with no action, and its contents are compared when the
                    // queue reaches it.
                    var actionLeft: FileSyncAction = FileSyncAction.None
                    var actionRight: FileSyncAction = FileSyncAction.None
                    var finalRightDir = rightDir

                    Logger.log(
                        logTag(this),
                        "Analyzing folder: $path (hasRecord: ${historyRecord != null}, left=true, right=${rightDir != null})"
                    )

                    // Check if file should be ignored
                    val ignoreReason =
                        FileSyncAnalysisUtil.checkIfItemShouldBeIgnored(
                            path,
                            filters,
                            leftProvider,
                            rightProvider,
                            dir,
                            rightDir
                        )

                    // An ignored folder is recorded with Ignore on both sides, and a missing right
                    // side is filled with a dummy built from dir under current.rightFile. The
                    // continue skips the queueing below, so nothing inside an ignored folder is
                    // ever listed.
                    if (ignoreReason != null) {
                        current.children.add(
                            FileSyncElement(
                                key = path,
                                leftAction = FileSyncAction.Ignore(ignoreReason),
                                leftFile = dir,
                                rightAction = FileSyncAction.Ignore(ignoreReason),
                                rightFile = finalRightDir
                                    ?: FileSyncAnalysisUtil.createDummyFile(
                                        dir,
                                        current.rightFile
                                    ),
                                parent = current
                            )
                        )
                        current.disallowDeletion()
                        continue
                    }

                    // Worked example: in two-way mode with deletion enabled, "/Docs/" present in
                    // historyMap and missing on the right means it was synced before and has since
                    // vanished from the right, so the left copy is planned for Delete. Without a
                    // record, or with deletion disabled, two-way and to-right sync create it on
                    // the right instead.
                    if (finalRightDir == null) {
                        // Folder on left, but not right..
                        if (historyRecord != null && folderPair.syncDeletionEnabled
                            && (folderPair.isTwoWaySync() || folderPair.isToLeftSync())
                        ) {
                            // The dummy stands in for the right folder that no longer exists, so
                            // the element has a file object on both sides.
                            finalRightDir = FileSyncAnalysisUtil.createDummyFile(
                                dir,
                                current.rightFile
                            )
                            actionLeft = FileSyncAction.Delete
                            actionRight = FileSyncAction.NotFound
                        } else if (folderPair.isTwoWaySync() || folderPair.isToRightSync()
                        ) {
                            finalRightDir = FileSyncAnalysisUtil.createDummyFile(
                                dir,
                                current.rightFile
                            )
                            // In two-way mode the parent is protected via disallowDeletion with
                            // the sync direction, so a folder that is about to receive new content
                            // is not removed.
                            actionRight = FileSyncAction.CreateFolder
                            if (folderPair.isTwoWaySync()) {
                                current.disallowDeletion(folderPair.syncDirection)
                            }
                        } else {
                            // This branch covers to-left sync without a history-backed deletion.
                            // No element is added, so the folder and its contents are left out of
                            // the plan entirely.
                            Logger.log(
                                logTag(this),
                                "Folder: $path only present on left side, will not be processed for ToLeftFolder sync type"
                            )
                        }
                    }

                    // The element is built only when a right-side file exists, either a real one
                    // or a dummy. It is handed to FileSyncAnalysisUtil.addElement together with
                    // the queue and the current node.
                    if (finalRightDir != null) {
                        val newElement = FileSyncElement(
                            key = path,
                            leftAction = actionLeft,
                            leftFile = dir,
                            rightAction = actionRight,
                            rightFile = finalRightDir,
                            parent = current
                        )
                        FileSyncAnalysisUtil.addElement(
                            elements,
                            current,
                            newElement
                        )
                    }

                }
                // The first loop removed every right folder it paired, so these entries are the
                // right folders it left unpaired. Each one is still looked up in directoriesLeft
                // by name.
                for (dir in directoriesRight) {
                    // Get relative path to dir
                    val path = currentPath + dir.name + "/"

                    // Get cache entry for file, if present
                    val historyRecord = historyMap[path]

                    // check if file is available for left plane
                    val leftDir = directoriesLeft.firstOrNull { it.name == dir.name }
                    if (leftDir != null) {
                        filesLeft.remove(leftDir)
                    }
                    var actionRight: FileSyncAction = FileSyncAction.None
                    var actionLeft: FileSyncAction = FileSyncAction.None
                    var finalLeftDir = leftDir

                    Logger.log(
                        logTag(this),
                        "Analyzing folder: $path (hasRecord: ${historyRecord != null}, left=${leftDir != null}, right=true)"
                    )

                    // Check if file should be ignored
                    val ignoreReason =
                        FileSyncAnalysisUtil.checkIfItemShouldBeIgnored(
                            path,
                            filters,
                            leftProvider,
                            rightProvider,
                            leftDir,
                            dir
                        )

                    // This mirrors the ignore handling above: a missing left side gets a dummy
                    // under current.leftFile, the parent is marked, and the folder is not queued.
                    if (ignoreReason != null) {
                        current.children.add(
                            FileSyncElement(
                                key = path,
                                leftAction = FileSyncAction.Ignore(ignoreReason),
                                leftFile = finalLeftDir
                                    ?: FileSyncAnalysisUtil.createDummyFile(
                                        dir,
                                        current.leftFile
                                    ),
                                rightAction = FileSyncAction.Ignore(ignoreReason),
                                rightFile = dir,
                                parent = current
                            )
                        )
                        current.disallowDeletion()
                        continue
                    }

                    // This is the mirror of the left-only decision. A history record with deletion
                    // enabled, in two-way or to-right sync, plans Delete on the right. Otherwise
                    // two-way or to-left sync plans CreateFolder on the left, and any remaining
                    // case adds nothing.
                    if (finalLeftDir == null) {
                        // Folder on right, but not left..
                        if (historyRecord != null && folderPair.syncDeletionEnabled
                            && (folderPair.isTwoWaySync() || folderPair.isToRightSync())
                        ) {
                            finalLeftDir = FileSyncAnalysisUtil.createDummyFile(
                                dir,
                                current.leftFile
                            )
                            actionRight = FileSyncAction.Delete
                            actionLeft = FileSyncAction.NotFound
                        } else if (folderPair.isTwoWaySync() || folderPair.isToLeftSync()
                        ) {
                            finalLeftDir = FileSyncAnalysisUtil.createDummyFile(
                                dir,
                                current.leftFile
                            )
                            actionLeft = FileSyncAction.CreateFolder
                            if (folderPair.isTwoWaySync()) {
                                current.disallowDeletion(folderPair.syncDirection)
                            }
                        } else {
                            Logger.log(
                                logTag(this),
                                "Folder: $path only present on right side, will not be processed for ToLRightFolder sync type"
                            )
                        }
                    }

                    // The element is created only when a left-side file exists, either a real one
                    // or a dummy; that covers both a planned action and a pair found on both
                    // sides.
                    if (finalLeftDir != null) {
                        val newElement = FileSyncElement(
                            key = path,
                            leftAction = actionLeft,
                            leftFile = finalLeftDir,
                            rightAction = actionRight,
                            rightFile = dir,
                            parent = current
                        )
                        FileSyncAnalysisUtil.addElement(
                            elements,
                            current,
                            newElement
                        )
                    } else {
                        // This log line is reached whenever no left-side file was found or created
                        // for this right folder.
                        Logger.log(
                            logTag(this),
                            "Folder: $path only present on right side, will not be processed for ToRightFolder sync type"
                        )
                    }
                }

                // ***********************************************************//
                // Check differences in files...
                filesLeft.forEach { left ->
                    // Get relative path to file
                    val path = currentPath + left.name

                    // Get cache entry for file, if present
                    val historyRecord = historyMap[path]

                    // Check if we have similar file on right
                    val right = filesRight.firstOrNull { it.name == left.name }
                    // Removing the paired right file means the right-side file loop sees it only
                    // if it stayed unpaired here.
                    if (right != null) {
                        filesRight.remove(right)
                    }

                    Logger.log(
                        logTag(this),
                        "Analyzing file: $path (hasRecord: ${historyRecord != null}, left=true, right=${right != null})"
                    )

                    // Check if file should be ignored
                    val ignoreReason =
                        FileSyncAnalysisUtil.checkIfItemShouldBeIgnored(
                            path,
                            filters,
                            leftProvider,
                            rightProvider,
                            left,
                            right
                        )

                    // Check if the file should be included in comparison
                    if (ignoreReason != null) {
                        // An ignored file keeps Ignore on both sides, gets a dummy if it is
                        // missing on the right, and marks the parent with disallowDeletion()
                        // without a direction argument.
                        current.children.add(
                            FileSyncElement(
                                key = path,
                                leftAction = FileSyncAction.Ignore(ignoreReason),
                                leftFile = left,
                                rightAction = FileSyncAction.Ignore(ignoreReason),
                                rightFile = right
                                    ?: FileSyncAnalysisUtil.createDummyFile(
                                        left,
                                        current.rightFile
                                    ),
                                parent = current
                            )
                        )
                        current.disallowDeletion()
                    } else {
                        // Here right is null when the file exists only on the left. compareFiles
                        // gets the history record, the direction, the deletion flag and the
                        // millisecond tolerance from the preferences. It returns a pair whose
                        // first value is the left action and whose second is the right action.
                        val result = FileSyncAnalysisUtil.compareFiles(
                            folderPair,
                            historyRecord,
                            folderPair.syncDirection,
                            folderPair.syncDeletionEnabled,
                            left,
                            right,
                            preferenceManager.getMsToIgnoreSetting()
                        )
                        val actionLeft = result.first
                        val actionRight = result.second
                        // The parent is marked against deletion when either action calls for it,
                        // as judged by disallowDeletionOfParent; this marking uses the sync
                        // direction.
                        if (FileSyncAnalysisUtil.disallowDeletionOfParent(
                                actionLeft
                            ) || FileSyncAnalysisUtil.disallowDeletionOfParent(
                                actionRight
                            )
                        ) {
                            current.disallowDeletion(folderPair.syncDirection)
                        }
                        // Add result to list
                        current.children.add(
                            FileSyncElement(
                                key = path,
                                leftAction = actionLeft,
                                leftFile = left,
                                rightAction = actionRight,
                                rightFile = right
                                    ?: FileSyncAnalysisUtil.createDummyFile(
                                        left,
                                        current.rightFile
                                    ),
                                parent = current
                            )
                        )
                    }
                }

                // Remaining files on right side without a match on left...
                filesRight.forEach { right ->
                    // Get relative path to file
                    val path = currentPath + right.name

                    // Get cache entry for file, if present
                    val historyRecord = historyMap[path]

                    // Check if we have similar file on left
                    val left = filesLeft.firstOrNull { it.name == right.name }
                    // Any left file with a matching name is taken out of filesLeft before the
                    // ignore check and the comparison.
                    if (left != null) {
                        filesLeft.remove(left)
                    }

                    Logger.log(
                        logTag(this),
                        "Analyzing file: $path (hasRecord: ${historyRecord != null}, left=${left != null}, right=true)"
                    )

                    // Check if file should be ignored
                    val ignoreReason =
                        FileSyncAnalysisUtil.checkIfItemShouldBeIgnored(
                            path,
                            filters,
                            leftProvider,
                            rightProvider,
                            left,
                            right
                        )

                    // Check if the file should be included in comparison
                    if (ignoreReason != null) {
                        // For a right-only file the left side of an ignored element is a dummy
                        // built from right under current.leftFile.
                        current.children.add(
                            FileSyncElement(
                                key = path,
                                leftAction = FileSyncAction.Ignore(ignoreReason),
                                leftFile = left
                                    ?: FileSyncAnalysisUtil.createDummyFile(
                                        right,
                                        current.leftFile
                                    ),
                                rightAction = FileSyncAction.Ignore(ignoreReason),
                                rightFile = right,
                                parent = current
                            )
                        )
                        current.disallowDeletion()
                    } else {
                        // This is the same comparison as in the left-side loop, but here left is
                        // null when the file exists only on the right, so compareFiles decides
                        // between creating, deleting or skipping from the history record and the
                        // settings.
                        val result = FileSyncAnalysisUtil.compareFiles(
                            folderPair,
                            historyRecord,
                            folderPair.syncDirection,
                            folderPair.syncDeletionEnabled,
                            left,
                            right,
                            preferenceManager.getMsToIgnoreSetting()
                        )
                        val actionLeft = result.first
                        val actionRight = result.second
                        if (FileSyncAnalysisUtil.disallowDeletionOfParent(
                                actionLeft
                            ) || FileSyncAnalysisUtil.disallowDeletionOfParent(
                                actionRight
                            )
                        ) {
                            // This uses the same parent-protection rule as in the left-side file
                            // loop.
                            current.disallowDeletion(folderPair.syncDirection)
                        }
                        // Add result to list
                        current.children.add(
                            FileSyncElement(
                                key = path,
                                leftAction = actionLeft,
                                leftFile = left
                                    ?: FileSyncAnalysisUtil.createDummyFile(
                                        right,
                                        current.leftFile
                                    ),
                                rightAction = actionRight,
                                rightFile = right,
                                parent = current
                            )
                        )
                    }
                }
            }

            // The recycle bin structure is applied once, to the finished tree, after the queue is
            // empty; it therefore sees every planned action.
            if (folderPair.useRecycleBin) {
                createRecycleBinStructure(analysisData.root)
            }

            Logger.log(logTag(this), "### Analysis actions:")
            // Logs the whole action tree starting from the root, with 0 as the starting level.
            printActionsForLog(analysisData.root, logTag(this), 0)

            return analysisData
        } finally {
            // This runs on every exit path, whether a normal return, a missing root, cancellation
            // or a failed listing, so the connections opened at the start are always shut down.
            leftProvider.shutdownConnection()
            rightProvider.shutdownConnection()
            Logger.log(logTag(this), "Analysis finished")
        }
    }

    /**
     * Records a missing root folder as a FolderNotFoundError log item. The item is "/" because the
     * root itself is missing, and the message carries the display path.
     */
    private fun logFolderNotFound(syncSource: SyncSource, path: String) {
        // With no repository passed in, the safe call skips writing, and analyze still goes on to
        // throw.
        syncLogsRepo?.createSyncLogItem(
            SyncLogItem(
                syncLog = syncLog,
                type = SyncLogType.FolderNotFoundError,
                source = syncSource,
                item = "/",
                message = path
            )
        )
    }

}
