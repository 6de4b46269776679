/*
 * Runs FileSyncEngine end to end on two local temporary folders built by SyncFixture. Each test
 * writes files, calls analyze and then sync (or run, which does both), and checks the folder
 * contents, the returned status, the sync log items, the stored history and the progress counters.
 * Several tests change the disk between analyze and sync, so the engine acts on a plan that no
 * longer matches the files, and that is how the failure paths are reached. The last test calls
 * FileOperationsUtil.transferFile directly, through a provider whose setModifiedTime always fails.
 */
package dk.ixmerex.kotlin.foldersync.syncengine

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.foldersync.domain.models.FileIgnoreReason
import dk.ixmerex.foldersync.domain.models.FileSyncAction
import dk.ixmerex.foldersync.domain.models.FileSyncElementStatus
import dk.ixmerex.foldersync.enums.SyncConflictRule
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncLogType
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.filetransfer.ExistingFileOperation
import dk.ixmerex.foldersync.filetransfer.FileOperationsUtil
import dk.ixmerex.foldersync.sync.observer.FileSyncProgress
import dk.ixmerex.kotlin.scope.HandleScope
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FileSyncEngineTest : SyncFixture() {
    @Test
    fun `two-way sync copies each side's new files and folders to the other`() {
        // This file is 5 000 ms newer than the T0 default, so the check below shows that the copy
        // keeps the source's time and not the time of writing.
        write(left, "a.txt", "alpha", T0 + 5_000)
        write(left, "dir/b.txt", "beta")
        write(right, "c.txt", "gamma")
        // An empty folder holds no files, so files() shows it on neither side; only the log and
        // the history show that it was created on the left.
        File(right, "empty").mkdirs()
        val progress = FileSyncProgress()

        // The same progress object is handed in so that its counters can be read once the sync
        // returns.
        assertEquals(SyncStatus.SyncOK, sync(pair(), analyze(pair()), progress = progress))
        val expected = mapOf("a.txt" to "alpha", "dir/b.txt" to "beta", "c.txt" to "gamma")
        assertEquals(expected, files(left))
        assertEquals(expected, files(right))
        assertEquals(T0 + 5_000, File(right, "a.txt").lastModified())
        assertEquals(T0, File(left, "c.txt").lastModified())
        // Each entry reads type, side written to, and item key, where folder keys end in "/". A
        // set is compared because the order of the log is not checked.
        assertEquals(
            setOf("CreatedFolder Right /dir/", "CreatedFolder Left /empty/", "TransferFile Right /a.txt", "TransferFile Right /dir/b.txt", "TransferFile Left /c.txt"),
            logItems().toSet()
        )
        // History is keyed by path with a leading "/", and folders also end in "/".
        val history = filesRepo.getByFolderPair(pair())
        assertEquals(setOf("/a.txt", "/dir/", "/dir/b.txt", "/c.txt", "/empty/"), history.keys)
        // The digest is turned into uppercase hex, which is the form leftMd5 is compared against.
        val md5 = MessageDigest.getInstance("MD5").digest("alpha".toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(md5, history.getValue("/a.txt").leftMd5)
        // Once the sync ends, each counter's done must have reached its value.
        for (counter in listOf(progress.transferredFiles, progress.createdFolders, progress.processedItems, progress.processedFiles, progress.transferredBytes)) {
            assertEquals(counter.value, counter.done)
        }
        assertEquals(3, progress.transferredFiles.done)
        // 14 bytes = "alpha" 5 + "beta" 4 + "gamma" 5.
        assertEquals(14, progress.transferredBytes.done)
        assertEquals(2, progress.createdFolders.done)
    }

    @Test
    fun `a deletion on one side is carried to the other, with the history of what is gone`() {
        write(left, "a.txt", "a")
        write(left, "dir/b.txt", "b")
        write(left, "kept.txt", "k")
        // The first run stores history, so the files missing afterwards count as deletions on the
        // left and not as new files on the right.
        run(pair())
        File(left, "a.txt").delete()
        File(left, "dir").deleteRecursively()

        // Deletions are carried to the other side only with syncDeletionEnabled set.
        assertEquals(SyncStatus.SyncOK, run(pair().copy(syncDeletionEnabled = true)))
        assertEquals(mapOf("kept.txt" to "k"), files(right))
        assertTrue(logItems().containsAll(listOf("DeletedFile Right /a.txt", "DeletedFolder Right /dir/", "DeletedFile Right /dir/b.txt")))
        // The history entries of the deleted items are dropped along with the files.
        assertEquals(setOf("/kept.txt"), filesRepo.getByFolderPair(pair()).keys)
    }

    @Test
    fun `conflicts are skipped, or keep the existing file under a new name`() {
        write(left, "x.txt", "old")
        // After this run both sides share a history entry for x.txt, so changing both sides
        // afterwards makes a conflict.
        run(pair())
        write(left, "x.txt", "left change", T0 + 10_000)
        write(right, "x.txt", "right", T0 + 5_000)

        // With the default rule neither side is written and exactly one conflict is logged.
        assertEquals(SyncStatus.SyncConflict, run(pair()))
        assertEquals(mapOf("x.txt" to "left change"), files(left))
        assertEquals(mapOf("x.txt" to "right"), files(right))
        assertEquals(1, logItems().count { it == "ConflictingModifications Left /x.txt" })

        // Under Rename the newer left copy takes x.txt on the right, and the right's own content
        // is kept as "x (1).txt".
        assertEquals(SyncStatus.SyncOK, run(pair().copy(conflictRule = SyncConflictRule.Rename)))
        assertEquals(mapOf("x.txt" to "left change", "x (1).txt" to "right"), files(right))
    }

    @Test
    fun `a failed transfer withdraws its delete and fails the sync while the rest syncs`() {
        write(left, "a.txt", "a")
        write(left, "b.txt", "b")
        // ToRightFolder with isDeleteAllowed deletes each source after it is copied, as the
        // "DeletedFile Left /b.txt" entry shows.
        val moving = pair().copy(syncDirection = SyncDirection.ToRightFolder, isDeleteAllowed = true)
        val analysis = analyze(moving)
        // The file is removed after analysis, so the planned transfer finds no source.
        File(left, "a.txt").delete()

        assertEquals(SyncStatus.SyncFailed, sync(moving, analysis))
        assertEquals(mapOf("b.txt" to "b"), files(right))
        assertEquals(emptyMap<String, String>(), files(left))
        val items = logItems()
        assertTrue(items.containsAll(listOf("TransferError Right /a.txt", "TransferFile Right /b.txt", "DeletedFile Left /b.txt")))
        // The delete that was paired with the failed transfer is never carried out or logged.
        assertFalse(items.contains("DeletedFile Left /a.txt"))
    }

    @Test
    fun `each item gets its own status, and a folder that cannot be created fails only itself`() {
        write(left, "ok/c.txt", "c")
        write(left, "dir/b.txt", "b")
        val analysis = analyze(pair())
        // A plain file named dir now sits where the analysis planned a folder, so creating that
        // folder fails.
        write(right, "dir", "a file where the folder goes")

        assertEquals(SyncStatus.SyncFailed, sync(pair(), analysis))
        assertEquals(FileSyncElementStatus.Completed, analysis.root.find("/ok/").status)
        assertEquals(FileSyncElementStatus.Completed, analysis.root.find("/ok/c.txt").status)
        assertTrue(analysis.root.find("/dir/").status is FileSyncElementStatus.Error)
        // dir/b.txt is never copied because its parent folder failed, while ok/ completes.
        assertEquals(mapOf("ok/c.txt" to "c", "dir" to "a file where the folder goes"), files(right))
    }

    @Test
    fun `backup mode copies into a dated folder, and only when something changed if asked`() {
        write(left, "a.txt", "a")
        // The pattern is a SimpleDateFormat pattern whose quoted part is literal, so it yields
        // "bk-" followed by the four-digit year, built the same way below.
        val backup = pair().copy(syncDirection = SyncDirection.ToRightFolder, useBackupScheme = true, backupSchemePattern = "'bk'-yyyy")
        val folderName = "bk-" + SimpleDateFormat("yyyy").format(Date())

        assertEquals(SyncStatus.SyncOK, run(backup))
        assertEquals(mapOf("$folderName/a.txt" to "a"), files(right))
        assertTrue(logItems().contains("BackupModeFolderName Right $folderName"))

        // A changed pattern would create a second folder, so finding only the first one proves
        // that nothing was copied when nothing had changed.
        val unchanged = backup.copy(backupSchemePattern = "'bk2'-yyyy", backupOnlyIfChanged = true, onlySyncChanged = true)
        assertEquals(SyncStatus.SyncOK, run(unchanged))
        assertEquals(listOf(folderName), right.list()!!.toList())
    }

    @Test
    fun `the recycle bin keeps a deleted file, and the next analysis ignores it`() {
        write(left, "sub/a.txt", "keep me")
        run(pair())
        // The right copy is deleted, so the next sync deletes the left one, which here means
        // moving it to the bin.
        File(right, "sub/a.txt").delete()
        val withBin = pair().copy(syncDeletionEnabled = true, useRecycleBin = true)

        assertEquals(SyncStatus.SyncOK, run(withBin))
        // The bin is a folder at the left root, and the file keeps its sub-path inside it.
        assertEquals(mapOf("foldersync-recyclebin/sub/a.txt" to "keep me"), files(left))
        // The bin shows up in the next analysis but is marked Ignore, so it is never copied to the
        // right.
        val bin = analyze(withBin).root.children.single { it.key == "/foldersync-recyclebin/" }
        assertEquals(FileSyncAction.Ignore(FileIgnoreReason.FolderSyncRecycleBin), bin.leftAction)
        run(withBin)
        assertEquals(emptyMap<String, String>(), files(right))
    }

    @Test
    fun `several transfer threads give the result of one`() {
        (1..30).forEach { write(if (it % 2 == 0) left else right, "f$it.txt", "file $it") }
        val progress = FileSyncProgress()

        assertEquals(SyncStatus.SyncOK, sync(pair(), analyze(pair()), threads = 3, progress = progress))
        assertEquals(files(left), files(right))
        assertEquals(30, files(left).size)
        assertEquals(30, progress.transferredFiles.done)
        // Only files are written here, so there is one history entry for each of the 30 files and
        // none for folders.
        assertEquals(30, filesRepo.getByFolderPair(pair()).size)
    }

    @Test
    fun `a cancelled scope stops the sync and leaves the history as it was`() {
        write(left, "a.txt", "a")
        run(pair())
        File(left, "a.txt").delete()
        File(right, "a.txt").delete()
        // The stored history holds /a.txt, so both deletions and the new file give the sync work
        // to do.
        write(left, "new.txt", "n")
        val analysis = analyze(pair())
        // The scope is cancelled after analysis, so the engine meets the cancellation when sync
        // starts.
        scope.cancel()

        assertThrows<CancellationException> { sync(pair(), analysis) }
        // /a.txt is gone from both sides, yet its entry remains because the cancelled sync stores
        // nothing.
        assertEquals(setOf("/a.txt"), filesRepo.getByFolderPair(pair()).keys)
        assertFalse(File(right, "new.txt").exists())
    }

    @Test
    fun `a copy whose time cannot be set overwrites the target and reports the error`() {
        val source = write(left, "a.txt", "new content")
        write(right, "a.txt", "old")
        // Every call is delegated to local except setModifiedTime, which reports failure.
        val noTimes = object : Provider by local {
            override fun setModifiedTime(file: ProviderFile, time: Long, token: HandleScope) = false
        }
        fun item(file: File) = local.getItem(file.path, file.isDirectory, scope)!!
        // Holds the last bytesDone value reported during the copy.
        var progressBytes = 0L
        val result = FileOperationsUtil.transferFile(
            token = scope, tempFolder = dir, itemKey = "/a.txt", fromProvider = local, toProvider = noTimes,
            preserveTimestamps = true, canMove = true, sameAccount = true, fromFile = item(source),
            targetParent = item(right), targetFile = item(File(right, "a.txt")), targetName = "a.txt",
            existingFileAction = ExistingFileOperation.Overwrite, progress = null, retries = 0,
            progressUpdated = { progressBytes = it.bytesDone }, lastFileUpdated = {}
        )
        assertEquals(mapOf("a.txt" to "new content"), files(right))
        // 11 is the length of "new content"; the content is written in full even though setting
        // the time fails.
        assertEquals(11, result.bytesRead)
        assertEquals(11, result.bytesWritten)
        assertEquals(11, progressBytes)
        assertEquals(SyncLogType.SetModifiedTimeError, result.errorType)
        // The error is reported under the item key that was passed in.
        assertEquals("/a.txt", result.errorItemName)
    }
}
