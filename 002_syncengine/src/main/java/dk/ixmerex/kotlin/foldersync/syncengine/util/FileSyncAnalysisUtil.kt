package dk.ixmerex.kotlin.foldersync.syncengine.util

import dk.ixmerex.android.providers.Provider as ProviderClient
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.android.providers.file.createChildFile
import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairSyncedFile
import dk.ixmerex.foldersync.domain.models.FileChangeReason
import dk.ixmerex.foldersync.domain.models.FileIgnoreReason
import dk.ixmerex.foldersync.domain.models.FileSyncAction
import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.foldersync.enums.SyncConflictRule
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncReplaceFileRule
import dk.ixmerex.foldersync.sync.toSyncFilterFile
import dk.ixmerex.kotlin.logging.Logger
import kotlin.math.abs

object FileSyncAnalysisUtil {

    /**
     * Returns false only for Delete and NotFound. Every other action means the child stays or is
     * created, and that keeps its parent folder.
     */
    fun disallowDeletionOfParent(fileSyncAction: FileSyncAction): Boolean {
        return when (fileSyncAction) {
            is FileSyncAction.Transfer -> true
            is FileSyncAction.Delete -> false
            is FileSyncAction.CreateFolder -> true
            is FileSyncAction.Conflict -> true
            is FileSyncAction.Ignore -> true
            is FileSyncAction.None -> true
            is FileSyncAction.NotFound -> false
        }
    }

    /**
     * Checks run in order and the first hit wins: provider limitation, online-only, recycle bin,
     * then filters. Null means the item is not ignored.
     */
    fun checkIfItemShouldBeIgnored(
        relativePath: String,
        syncFilterV2Filtering: FileSyncV2Filtering,
        leftProviderClient: ProviderClient,
        rightProviderClient: ProviderClient,
        leftFile: ProviderFile?,
        rightFile: ProviderFile?
    ): FileIgnoreReason? {

        // Check if file has limitations that the provider clients cannot handle
        leftFile?.let { leftProviderFile ->
            val providerLimitationReason =
                leftProviderClient.checkReadLimitations(file = leftProviderFile) ?: rightProviderClient.checkWriteLimitations(file = leftProviderFile)
            // A left file must be readable by its own provider and writable by the right
            // side. When both report a limitation, the read limitation is the one returned.
            if (providerLimitationReason != null) {
                return FileIgnoreReason.ProviderLimitation(providerLimitationReason)
            }
        }
        // Mirror of the check above for the right file: read on its own side, then write on
        // the left side.
        rightFile?.let { rightProviderFile ->
            val providerLimitationReason =
                rightProviderClient.checkReadLimitations(file = rightProviderFile) ?: leftProviderClient.checkWriteLimitations(file = rightProviderFile)
            if (providerLimitationReason != null) {
                return FileIgnoreReason.ProviderLimitation(providerLimitationReason)
            }
        }

        if (leftFile?.onlineFileOnly == true || rightFile?.onlineFileOnly == true) {
            return FileIgnoreReason.OnlineOnlyFile
        }

        // This is a suffix match on the relative path without a folder's trailing "/", so a path
        // below the recycle bin folder does not match here.
        val folderSyncRecycleBin = relativePath.removeSuffix("/").endsWith("foldersync-recyclebin")
        if (folderSyncRecycleBin) {
            return FileIgnoreReason.FolderSyncRecycleBin
        }

        // Check if either file is excluded
        val isExcludedLeft = if (leftFile != null) {
            syncFilterV2Filtering.excludeFile(
                leftFile.toSyncFilterFile(),
                relativePath
            )
        } else {
            false
        }
        val isExcludedRight = if (rightFile != null) {
            syncFilterV2Filtering.excludeFile(
                rightFile.toSyncFilterFile(),
                relativePath
            )
        } else {
            false
        }
        // The root path is never filtered out. Earlier checks can still ignore it.
        if (relativePath != "/" && (isExcludedLeft || isExcludedRight)) {
            return FileIgnoreReason.NotMatchingFilters
        }

        return null
    }

    /**
     * Compare Files and decide what to do
     *
     * @param folderPair folder pair settings
     * @param syncRecord optional syncRecord for a given file matched to across left/right sync when last synced
     * @param syncDirection rule for sync direction of file
     * @param deletionEnabled allow folder to delete missing file
     * @param leftFile optional file on left side
     * @param rightFile optional file on right side
     * @param diffTimeAllowed allowed difference in modified time in ms
     * @return Pair of FileSyncActions for left/right side
     */
    fun compareFiles(
        folderPair: FolderPair,
        syncRecord: FolderPairSyncedFile?,
        syncDirection: SyncDirection,
        deletionEnabled: Boolean,
        leftFile: ProviderFile?,
        rightFile: ProviderFile?,
        diffTimeAllowed: Long
    ): Pair<FileSyncAction, FileSyncAction> {

        // A missing side starts as NotFound and a present side as None. Branches only overwrite
        // the side they decide, so anything left untouched keeps this default.
        var actionLeft: FileSyncAction = if (leftFile == null) FileSyncAction.NotFound else FileSyncAction.None
        var actionRight: FileSyncAction = if (rightFile == null) FileSyncAction.NotFound else FileSyncAction.None
        // Source file is deleted after it has been synced (move)
        val moveFiles = folderPair.isDeleteAllowed && folderPair.isOneWay
        when (syncDirection) {
            SyncDirection.TwoWay -> {
                // Propagating a deletion needs a sync record. Without one, a file present on only
                // one side is treated as new and copied over by the branches below.
                if (syncRecord != null && (leftFile == null && rightFile != null) && deletionEnabled) {
                    // Left file was deleted since last sync, we should delete the file from right side
                    val rightFileStatus = hasRightFileChanged(syncRecord, rightFile, diffTimeAllowed)
                    if (rightFileStatus == null) {
                        // Right file does not have changes, we can delete it
                        actionRight = FileSyncAction.Delete
                    } else {
                        // Right file has changed, conflict
                        actionRight = FileSyncAction.Conflict(reason = rightFileStatus)
                    }
                } else if (syncRecord != null && (rightFile == null && leftFile != null) && deletionEnabled) {
                    // Right file was deleted since last sync, we should delete the file from left side
                    val leftFileStatus = hasLeftFileChanged(syncRecord, leftFile, diffTimeAllowed)
                    if (leftFileStatus == null) {
                        // Left file does not have changes, we can delete it
                        actionLeft = FileSyncAction.Delete
                    } else {
                        // Left file has changed, conflict
                        actionLeft = FileSyncAction.Conflict(reason = leftFileStatus)
                    }
                } else if (leftFile == null) {
                    actionLeft = FileSyncAction.Transfer(existingFile = false)
                } else if (rightFile == null) {
                    actionRight = FileSyncAction.Transfer(existingFile = false)
                } else {
                    // Both left and right file exists, check if they have changed since last sync
                    val leftFileStatus = hasLeftFileChanged(syncRecord, leftFile, diffTimeAllowed)
                    val rightFileStatus = hasRightFileChanged(syncRecord, rightFile, diffTimeAllowed)

                    // This rule is tested before any change status, so two existing files are
                    // never overwritten even when both changed.
                    if (folderPair.replaceFileRule == SyncReplaceFileRule.Never) {
                        // If file exists, don't overwrite it
                        actionLeft = FileSyncAction.None
                        actionRight = FileSyncAction.None
                        Logger.d(this) { "Rule: LeftFile and RightFile both already exists and rule is never overwrite old/existing file" }
                    } else if (leftFileStatus != null && rightFileStatus != null) {
                        // Both left/right file has changed, we have conflict
                        // Check if left and right file are the same, check if checksum/filesize matches
                        if (filesAreEqual(leftFile, rightFile, diffTimeAllowed) || folderPair.conflictRule == SyncConflictRule.ConsiderFilesEqual) {
                            actionLeft = FileSyncAction.None
                            actionRight = FileSyncAction.None
                            Logger.d(this) { "Conflict: ConsiderFilesEqual" }
                        } else {
                            when (folderPair.conflictRule) {
                                // The older side receives the newer file. When neither file is
                                // newer than the other, both sides stay None.
                                SyncConflictRule.OverwriteOldest -> {
                                    actionLeft =
                                        if (rightFile.isNewerThan(leftFile)) FileSyncAction.Transfer(
                                            existingFile = true
                                        ) else FileSyncAction.None
                                    actionRight =
                                        if (leftFile.isNewerThan(rightFile)) FileSyncAction.Transfer(
                                            existingFile = true
                                        ) else FileSyncAction.None
                                    Logger.d(this) { "Conflict: OverwriteOldest" }
                                }
                                // The newer side receives the older file. When neither file is
                                // newer than the other, both sides get Transfer.
                                SyncConflictRule.OverwriteNewest -> {
                                    actionLeft =
                                        if (rightFile.isNewerThan(leftFile)) FileSyncAction.None else FileSyncAction.Transfer(
                                            existingFile = true
                                        )
                                    actionRight =
                                        if (leftFile.isNewerThan(rightFile)) FileSyncAction.None else FileSyncAction.Transfer(
                                            existingFile = true
                                        )
                                    Logger.d(this) { "Conflict: OverwriteNewest" }
                                }
                                SyncConflictRule.UseLeftFile -> {
                                    actionLeft = FileSyncAction.None
                                    actionRight = FileSyncAction.Transfer(
                                        existingFile = true
                                    )
                                    Logger.d(this) { "Conflict: UseLeftFile" }
                                }
                                SyncConflictRule.UseRightFile -> {
                                    actionLeft = FileSyncAction.Transfer(existingFile = true)
                                    actionRight = FileSyncAction.None
                                    Logger.d(this) { "Conflict: UseRightFile" }
                                }
                                // The older side is overwritten with rename set. RenameNewest
                                // below does the same to the newer side.
                                SyncConflictRule.Rename -> {
                                    actionLeft =
                                        if (rightFile.isNewerThan(leftFile)) FileSyncAction.Transfer(
                                            existingFile = true,
                                            rename = true
                                        ) else FileSyncAction.None
                                    actionRight =
                                        if (leftFile.isNewerThan(rightFile)) FileSyncAction.Transfer(
                                            existingFile = true,
                                            rename = true
                                        ) else FileSyncAction.None
                                    Logger.d(this) { "Conflict: RenameOldest" }
                                }
                                SyncConflictRule.RenameNewest -> {
                                    actionLeft =
                                        if (leftFile.isNewerThan(rightFile)) FileSyncAction.Transfer(
                                            existingFile = true,
                                            rename = true
                                        ) else FileSyncAction.None
                                    actionRight =
                                        if (rightFile.isNewerThan(leftFile)) FileSyncAction.Transfer(
                                            existingFile = true,
                                            rename = true
                                        ) else FileSyncAction.None
                                    Logger.d(this) { "Conflict: RenameNewest" }
                                }
                                else -> { // SkipFile
                                    actionLeft = FileSyncAction.Conflict(reason = leftFileStatus)
                                    actionRight = FileSyncAction.Conflict(reason = rightFileStatus)
                                    Logger.d(this) { "Conflict: Skip" }
                                }
                            }
                        }
                    } else if (leftFileStatus != null) {
                        // Left side file has changed, check if we also have changes on right side
                        actionRight = if (filesAreEqual(leftFile, rightFile, diffTimeAllowed))
                            FileSyncAction.None
                        else // Left has changes and right not, we can safely overwrite
                            FileSyncAction.Transfer(existingFile = true)
                    } else if (rightFileStatus != null) {
                        // Right file has changed, check if we also have changes on left side
                        actionLeft = if (filesAreEqual(leftFile, rightFile, diffTimeAllowed))
                            FileSyncAction.None
                        else // Right has changes and left not, we can safely overwrite
                            FileSyncAction.Transfer(existingFile = true)
                    }
                }
            }
            SyncDirection.ToRightFolder -> {
                // With onlySyncChanged, a left file that matches its sync record is not copied
                // again after being removed from the right. Without a record it counts as first
                // seen and is copied.
                if (rightFile == null) {
                    // Don't transfer again if only changed files are synced and left file has not changed since last sync
                    val transferFile = !(folderPair.onlySyncChanged && (leftFile == null ||
                            hasLeftFileChanged(syncRecord, leftFile, diffTimeAllowed) == null))
                    actionRight = if (transferFile) FileSyncAction.Transfer(existingFile = false) else FileSyncAction.None
                    // Delete source file when moving files
                    actionLeft = if (transferFile && moveFiles) FileSyncAction.Delete else FileSyncAction.None
                } else if (leftFile == null) {
                    val rightFileStatus = hasRightFileChanged(syncRecord, rightFile, diffTimeAllowed)
                    // Order matters here. isDeleteWithoutConflict is tested first, so a changed
                    // destination file is still deleted. Without deletionEnabled the result is
                    // always None.
                    actionRight = when {
                        deletionEnabled && folderPair.isDeleteWithoutConflict -> { // Its allowed to delete and we don't care whether right file has been modified
                            FileSyncAction.Delete
                        }
                        rightFileStatus != null && deletionEnabled -> {
                            // Right file has changed and rule is to delete right (dest) file
                            FileSyncAction.Conflict(reason = rightFileStatus)
                        }
                        deletionEnabled -> { // Right file does not have changes, we can delete it
                            FileSyncAction.Delete
                        }
                        else -> {
                            FileSyncAction.None
                        }
                    }
                } else {
                    // Sync status says file was previously synced successfully
                    val leftFileStatus = hasLeftFileChanged(syncRecord, leftFile, diffTimeAllowed)
                    val rightFileStatus = hasRightFileChanged(syncRecord, rightFile, diffTimeAllowed)

                    // Both files exist, so the defaults are None/None and even a move leaves the
                    // source in place.
                    if (folderPair.replaceFileRule == SyncReplaceFileRule.Never) {
                        // If file exists, don't overwrite it
                        Logger.d(this) { "RightFile already exists and rule is never to replace existing file" }
                        return actionLeft to actionRight
                    }

                    // A change on the destination side is tested before a change on the source
                    // side, so it takes the conflict path even when the source also changed.
                    if (rightFileStatus != null) {
                        // File changes on right (dest) side
                        if (filesAreEqual(
                                leftFile,
                                rightFile,
                                diffTimeAllowed
                            ) || folderPair.conflictRule == SyncConflictRule.ConsiderFilesEqual
                        ) {
                            // Files are equal, no need to transfer
                            actionRight = FileSyncAction.None
                            // When moving, the source is deleted only once the destination holds
                            // matching or overwritten content. The Skip branch below keeps it.
                            actionLeft = if (moveFiles) FileSyncAction.Delete else actionLeft
                            Logger.d(this) { "Conflict: ConsiderFilesEqual" }
                        } else when {
                            folderPair.conflictRule == SyncConflictRule.UseLeftFile ||
                                    (folderPair.conflictRule == SyncConflictRule.OverwriteOldest && leftFile.isNewerThan(rightFile)) ||
                                    (folderPair.conflictRule == SyncConflictRule.OverwriteNewest && rightFile.isNewerThan(leftFile)) -> {
                                // Overwrite dest file
                                actionRight = FileSyncAction.Transfer(existingFile = true)
                                actionLeft = if (moveFiles) FileSyncAction.Delete else actionLeft
                                Logger.d(this) { "Conflict: ${folderPair.conflictRule.name}" }
                            }
                            // Rename applies only when the source is newer; otherwise this falls
                            // through to Skip.
                            folderPair.conflictRule == SyncConflictRule.Rename && leftFile.isNewerThan(rightFile) -> {
                                actionRight = FileSyncAction.Transfer(existingFile = true, rename = true)
                                actionLeft = if (moveFiles) FileSyncAction.Delete else actionLeft
                                Logger.d(this) { "Conflict: RenameOldest" }
                            }
                            folderPair.conflictRule == SyncConflictRule.RenameNewest && rightFile.isNewerThan(leftFile) -> {
                                actionRight = FileSyncAction.Transfer(existingFile = true, rename = true)
                                actionLeft = if (moveFiles) FileSyncAction.Delete else actionLeft
                                Logger.d(this) { "Conflict: RenameNewest" }
                            }
                            else -> { // Skip
                                // Don't overwrite, leave left file as is and don't move
                                actionRight = FileSyncAction.Conflict(reason = rightFileStatus)
                                Logger.d(this) { "Conflict: Skip" }
                            }
                        }
                    } else if (leftFileStatus != null) {
                        // Changed File, overwrite and delete original
                        actionRight = if (filesAreEqual(
                                leftFile,
                                rightFile,
                                diffTimeAllowed
                            )
                        ) FileSyncAction.None else // Files are not equal, copy left file to right
                            FileSyncAction.Transfer(existingFile = true)
                        actionLeft = if (moveFiles) FileSyncAction.Delete else actionLeft
                    } else {
                        // Don't overwrite destination file and mark original file as deleted
                        if (moveFiles) {
                            actionLeft = FileSyncAction.Delete
                            Logger.d(this) { "MoveFile: LeftFile should be moved" }
                        }
                    }
                }
            }
            SyncDirection.ToLeftFolder -> {
                // Mirror of ToRightFolder with the sides swapped: the right side is the source and
                // the left side is the destination.
                if (leftFile == null) {
                    // Don't transfer again if only changed files are synced and right file has not changed since last sync
                    val transferFile = !(folderPair.onlySyncChanged && (rightFile == null ||
                            hasRightFileChanged(syncRecord, rightFile, diffTimeAllowed) == null))
                    actionLeft = if (transferFile) FileSyncAction.Transfer(existingFile = false) else FileSyncAction.None
                    // Delete source file when moving files
                    actionRight = if (transferFile && moveFiles) FileSyncAction.Delete else FileSyncAction.None
                } else if (rightFile == null) {
                    val leftFileStatus = hasLeftFileChanged(syncRecord, leftFile, diffTimeAllowed)
                    actionLeft = when {
                        deletionEnabled && folderPair.isDeleteWithoutConflict -> { // Its allowed to delete and we don't care whether left file has been modified
                            FileSyncAction.Delete
                        }
                        leftFileStatus != null && deletionEnabled -> { // Left file has changed and rule is to delete left (dest) file
                            FileSyncAction.Conflict(reason = leftFileStatus)
                        }
                        deletionEnabled -> { // Left file does not have changes, we can delete it
                            FileSyncAction.Delete  // File has not been touched, safe to delete
                        }
                        else -> FileSyncAction.None
                    }
                } else {
                    // Sync status says file was previously synced successfully
                    val leftFileStatus = hasLeftFileChanged(syncRecord, leftFile, diffTimeAllowed)
                    val rightFileStatus = hasRightFileChanged(syncRecord, rightFile, diffTimeAllowed)
                    if (folderPair.replaceFileRule == SyncReplaceFileRule.Never) {
                        // If file exists, don't overwrite it
                        Logger.d(this) { "LeftFile already exists and rule is never to replace existing file" }
                        return actionLeft to actionRight
                    }
                    // A change on the destination (left) side is tested before a change on the
                    // source side.
                    if (leftFileStatus != null) {
                        // File changes on left (dest) side
                        if (filesAreEqual(
                                leftFile,
                                rightFile,
                                diffTimeAllowed
                            ) || folderPair.conflictRule == SyncConflictRule.ConsiderFilesEqual
                        ) {
                            // Files are equal, no need to transfer
                            actionLeft = FileSyncAction.None
                            actionRight = if (moveFiles) FileSyncAction.Delete else actionRight
                            Logger.d(this) { "Conflict: ConsiderFilesEqual" }
                        } else when {
                            folderPair.conflictRule == SyncConflictRule.UseRightFile ||
                                    (folderPair.conflictRule == SyncConflictRule.OverwriteOldest && rightFile.isNewerThan(leftFile)) ||
                                    (folderPair.conflictRule == SyncConflictRule.OverwriteNewest && leftFile.isNewerThan(rightFile)) -> {
                                // Overwrite dest file
                                actionLeft = FileSyncAction.Transfer(existingFile = true)
                                actionRight = if (moveFiles) FileSyncAction.Delete else actionRight
                                Logger.d(this) { "Conflict: ${folderPair.conflictRule.name}" }
                            }
                            // Rename applies only when the source (right) file is newer; otherwise
                            // this falls through to Skip.
                            folderPair.conflictRule == SyncConflictRule.Rename && rightFile.isNewerThan(leftFile) -> {
                                actionLeft = FileSyncAction.Transfer(existingFile = true, rename = true)
                                actionRight = if (moveFiles) FileSyncAction.Delete else actionRight
                                Logger.d(this) { "Conflict: RenameOldest" }
                            }
                            folderPair.conflictRule == SyncConflictRule.RenameNewest && leftFile.isNewerThan(rightFile) -> {
                                actionLeft = FileSyncAction.Transfer(existingFile = true, rename = true)
                                actionRight = if (moveFiles) FileSyncAction.Delete else actionRight
                                Logger.d(this) { "Conflict: RenameNewest" }
                            }
                            else -> { // Skip
                                // Don't overwrite, leave right file as is and don't move
                                actionLeft = FileSyncAction.Conflict(reason = leftFileStatus)
                                Logger.d(this) { "Conflict: Skip" }
                            }
                        }
                    } else if (rightFileStatus != null) {
                        // Changed File, overwrite and delete original
                        actionLeft = if (filesAreEqual(
                                leftFile,
                                rightFile,
                                diffTimeAllowed
                            )
                        ) FileSyncAction.None else // Files are not equal, copy right file to left
                            FileSyncAction.Transfer(existingFile = true)
                        actionRight = if (moveFiles) FileSyncAction.Delete else actionRight
                    } else {
                        // Don't overwrite destination file and mark original file as deleted
                        if (moveFiles) {
                            actionRight = FileSyncAction.Delete
                            Logger.d(this) { "MoveFile: RightFile should be moved" }
                        }
                    }
                }
            }
        }
        return actionLeft to actionRight
    }

    /**
     * Check if 2 files are equal.
     *
     * Uses checksums, if available, otherwise check size and modified time match
     *
     * @param leftFile       left File
     * @param rightFile      right File
     * @return true if files are equal
     */
    private fun filesAreEqual(leftFile: ProviderFile, rightFile: ProviderFile, diffTimeAllowed: Long): Boolean {
        // Checks run in a fixed order: MD5, then SHA1, then size, then modified time. The first
        // checksum pair present on both sides decides alone. Size and time are only consulted when
        // no common checksum exists.
        val leftTimestamp = leftFile.modified
        val rightTimestamp = rightFile.modified

        // Check MD5 Checksum if supported
        if (leftFile.md5Checksum != null && rightFile.md5Checksum != null) {
            // Checksums are uppercased on both sides, so the comparison ignores letter case.
            if (leftFile.md5Checksum?.uppercase() == rightFile.md5Checksum?.uppercase()) {
                Logger.d(this) { "Comparing files: They have same MD5 checksum, they are identical" }
                return true
            } else {
                Logger.d(this) { "Comparing files: MD5 Checksum doesn't match, they are not identical" }
                return false
            }
        }

        // Check SHA1 checksum is supported
        if (leftFile.sha1Checksum != null && rightFile.sha1Checksum != null) {
            if (leftFile.sha1Checksum?.uppercase() == rightFile.sha1Checksum?.uppercase()) {
                Logger.d(this) { "Comparing files: They have same SHA1 checksum, they are identical" }
                return true
            } else {
                Logger.d(this) { "Comparing files: SHA1 Checksum doesn't match, they are not identical" }
                return false
            }
        }

        // Check file size
        if (leftFile.size != rightFile.size) {
            Logger.d(this) { "Comparing files: They have don't have same size, they are not identical (${leftFile.size} != ${rightFile.size})" }
            return false
        }

        // Check if file modified date is within allowed diff time
        if (leftTimestamp == null || rightTimestamp == null || abs(
                leftTimestamp.time - rightTimestamp.time
            ) > diffTimeAllowed
        ) {
            // A missing modified time on either side makes the files unequal. Example: with 2000
            // ms allowed, times 10_000 and 11_500 differ by 1500 and count as equal, while 10_000
            // and 12_500 do not.
            Logger.d(this) { "Comparing files: Modified times doesn't match, they are not identical (${leftTimestamp?.time} != ${rightTimestamp?.time})" }
            return false
        } else {
            Logger.d(this) { "Comparing files: They have same modified time (within $diffTimeAllowed ms), assuming they are identical" }
            return true
        }
    }

    /**
     * Check if LeftFile has changed since lastsyncrecord
     *
     * @param leftFile left file
     * @return reason for the change, or null if current left file matches last sync record
     */
    private fun hasLeftFileChanged(
        syncRecord: FolderPairSyncedFile?,
        leftFile: ProviderFile,
        diffTimeAllowed: Long
    ): FileChangeReason? {
        // A missing record counts as a change, so callers treat the file as new.
        if (syncRecord == null) {
            Logger.d(this) { "LeftFile: First time seen" }
            return FileChangeReason.FirstTimeSeen
        }
        return hasFileChanged(
            "LeftFile",
            syncRecord.leftMd5,
            syncRecord.leftSha1,
            syncRecord.leftModified,
            syncRecord.leftSize,
            leftFile,
            diffTimeAllowed
        )
    }

    /**
     * Check if RightFile has changed since lastsyncrecord
     *
     * @param rightFile potential right file
     * @return reason for the change, or null if current right file matches last sync record
     */
    private fun hasRightFileChanged(
        syncRecord: FolderPairSyncedFile?,
        rightFile: ProviderFile,
        diffTimeAllowed: Long
    ): FileChangeReason? {
        if (syncRecord == null) {
            Logger.d(this) { "RightFile: First time seen" }
            return FileChangeReason.FirstTimeSeen
        }
        return hasFileChanged(
            "RightFile",
            syncRecord.rightMd5,
            syncRecord.rightSha1,
            syncRecord.rightModified,
            syncRecord.rightSize,
            rightFile,
            diffTimeAllowed
        )
    }

    /**
     * MD5 is used when both the record and the current file have one, and SHA1 only when MD5 is
     * missing on either side. A matching checksum returns null without looking at time or size.
     * The current checksum is uppercased before comparing, but the stored value is used as it
     * stands.
     */
    private fun hasFileChanged(
        fileTag: String,
        md5: String?,
        sha1: String?,
        modifiedTime: Long,
        size: Long,
        providerFile: ProviderFile,
        diffTimeAllowed: Long
    ): FileChangeReason? {

        if (md5 != null && providerFile.md5Checksum != null) {
            if (md5 != providerFile.md5Checksum?.uppercase()) {
                Logger.d(this) { "$fileTag: MD5 Checksum difference ($md5 != ${providerFile.md5Checksum?.uppercase()}" }
                return FileChangeReason.ChecksumChanged
            }
        } else if (sha1 != null && providerFile.sha1Checksum != null) {
            if (sha1 != providerFile.sha1Checksum?.uppercase()) {
                Logger.d(this) { "$fileTag: SHA1 Checksum difference ($sha1 != ${providerFile.sha1Checksum?.uppercase()}" }
                return FileChangeReason.ChecksumChanged
            }
        } else {
            // A missing modified time counts as 0, so the difference becomes the stored time
            // itself. Example: stored 1_000_000 and current 1_001_500 with 2000 allowed gives a
            // difference of 1500, so the file is not changed by time.
            if (abs(modifiedTime - (providerFile.modified?.time ?: 0L)) > diffTimeAllowed) {
                Logger.d(this) { "$fileTag: Modified time changed ($modifiedTime != ${providerFile.modified?.time})" }
                return FileChangeReason.ModifiedTimeChanged // Modified time is different and too big, file has changed
            }
            // Check if file size is different than last sync record
            // Checksum not supported, we assume changes on file when file size is different
            if (size != providerFile.size) {
                Logger.d(this) { "$fileTag: Size is different ($size != ${providerFile.size})" }
                return FileChangeReason.SizeChanged // File size is different, we assume its a new/modified file
            }
        }

        // There has not been any changes on file
        return null
    }

    /**
     * The element goes into both the flat list and the parent's children, so callers must not add
     * it to either again.
     */
    fun addElement(
        elements: MutableList<FileSyncElement>,
        parent: FileSyncElement,
        element: FileSyncElement
    ) {
        elements.add(element)
        parent.children.add(element)
    }

    /**
     * Builds a placeholder under the given parent with this file's name and folder flag, marked
     * with dummyFile.
     */
    fun createDummyFile(
        file: ProviderFile, parent: ProviderFile
    ): ProviderFile {
        return createChildFile(
            parentPath = parent,
            fileName = file.name,
            isFolder = file.isDirectory
        ).apply {
            dummyFile = true
        }
    }
}
