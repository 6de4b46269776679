/*
 * Tests the analysis on real temporary folders through the fixture's write, run, analyze and pair
 * helpers. It also tests FileSyncAnalysisUtil's compareFiles and checkIfItemShouldBeIgnored, and
 * FileSyncV2Filtering, directly with hand-built files and filter info. An analysis result is a
 * tree of elements keyed by path from the root "/", with folder keys ending in a slash, and each
 * element holds one action for the left side and one for the right. Tests that need history first
 * run a sync and then change the folders, so the next analysis compares against the recorded
 * state.
 */
package dk.ixmerex.kotlin.foldersync.syncengine

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairFilter
import dk.ixmerex.foldersync.database.model.v2.FolderPairSyncedFile
import dk.ixmerex.foldersync.domain.models.FileChangeReason
import dk.ixmerex.foldersync.domain.models.FileIgnoreReason
import dk.ixmerex.foldersync.domain.models.FileSyncAction
import dk.ixmerex.foldersync.domain.models.FileSyncAction.CreateFolder
import dk.ixmerex.foldersync.domain.models.FileSyncAction.Delete
import dk.ixmerex.foldersync.domain.models.FileSyncAction.None
import dk.ixmerex.foldersync.domain.models.FileSyncAction.Transfer
import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.foldersync.enums.SyncConflictRule
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncFilterDefinition
import dk.ixmerex.foldersync.enums.SyncReplaceFileRule
import dk.ixmerex.foldersync.exceptions.FolderNotFoundException
import dk.ixmerex.foldersync.sync.FileSyncFilterInfo
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncAnalysisUtil
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncV2Filtering
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FileSyncAnalysisTest : SyncFixture() {
    /**
     * Pairs the element's two actions so a single assertEquals checks both sides.
     */
    private fun actions(element: FileSyncElement) = element.leftAction to element.rightAction

    @Test
    fun `two-way analysis gives each item its actions`() {
        // Sets up each case once: a file on one side only, identical content with times a minute
        // apart, different content that was never synced, and a folder on each side, one of them
        // holding a file.
        write(left, "onlyLeft.txt", "l")
        write(right, "onlyRight.txt", "r")
        write(left, "both.txt", "same")
        write(right, "both.txt", "same", T0 + 60_000)
        write(left, "changed.txt", "a")
        write(right, "changed.txt", "bb")
        write(left, "folderL/inner.txt", "i")
        File(right, "folderR").mkdirs()

        val root = analyze(pair()).root
        assertEquals("/", root.key)
        // A file found only on the left gets a Transfer to the right, with existingFile false
        // because nothing is overwritten.
        assertEquals(None to Transfer(existingFile = false), actions(root.find("/onlyLeft.txt")))
        assertEquals(Transfer(existingFile = false) to None, actions(root.find("/onlyRight.txt")))
        // Equal content gives None on both sides, even though the right copy is a minute newer.
        assertEquals(None to None, actions(root.find("/both.txt")))
        val conflict = FileSyncAction.Conflict(FileChangeReason.FirstTimeSeen)
        // With no history both changes count as first seen, and the default SkipFile rule leaves a
        // Conflict on each side.
        assertEquals(conflict to conflict, actions(root.find("/changed.txt")))
        // A folder found on one side only is created on the other, and its contents are
        // transferred into it.
        assertEquals(None to CreateFolder, actions(root.find("/folderL/")))
        assertEquals(None to Transfer(existingFile = false), actions(root.find("/folderL/inner.txt")))
        assertEquals(CreateFolder to None, actions(root.find("/folderR/")))
        // Analysis fills in the MD5 checksum; the next assertion shows that
        // disableChecksumCalculation leaves it null.
        assertEquals("51037a4a37730f52c8732586d3aaa316", root.find("/both.txt").leftFile.md5Checksum)

        assertNull(analyze(pair().copy(disableChecksumCalculation = true)).root.find("/both.txt").leftFile.md5Checksum)
    }

    @Test
    fun `a missing root folder is reported, logged, and both connections shut`() {
        // Runs once with each root missing. One counting provider serves both sides, so a count of
        // two means shutdownConnection was called twice in each run.
        for (leftMissing in listOf(true, false)) {
            var shutdowns = 0
            // Delegates every call to the local provider and overrides only shutdownConnection, to
            // count it.
            val counting = object : Provider by local {
                override fun shutdownConnection() { shutdowns++ }
            }
            val pair = if (leftMissing) {
                pair().copy(leftFolderId = File(dir, "gone").path, leftFolderDisplayPath = "Left disk")
            } else {
                pair().copy(rightFolderId = File(dir, "gone").path, rightFolderDisplayPath = "Right disk")
            }
            val ex = assertThrows<FolderNotFoundException> { analyze(pair, leftProvider = counting, rightProvider = counting) }
            // The exception carries the display path, not the folder's real path.
            assertEquals(if (leftMissing) "Left disk" else "Right disk", ex.path)
            assertEquals(2, shutdowns)
        }
        // After both runs the log holds one FolderNotFoundError per run, naming the missing side.
        assertEquals(listOf("FolderNotFoundError Left /", "FolderNotFoundError Right /"), logItems())
    }

    @Test
    fun `history turns a file missing on one side into a delete, a conflict, or a copy back`() {
        write(left, "a.txt", "a")
        write(left, "b.txt", "b")
        // The first sync records both files in the history, so the later analysis knows they once
        // existed on both sides.
        run(pair())
        File(left, "a.txt").delete()
        File(left, "b.txt").delete()
        write(right, "b.txt", "changed")

        // With deletion sync on, a.txt, gone on the left and unchanged on the right, becomes a
        // delete on the right. b.txt, gone on the left but rewritten on the right, becomes a
        // conflict instead.
        val root = analyze(pair().copy(syncDeletionEnabled = true)).root
        assertEquals(FileSyncAction.NotFound to Delete, actions(root.find("/a.txt")))
        // The right copy was written by the sync, whose record holds no checksum for it: size decides.
        assertEquals(FileSyncAction.NotFound to FileSyncAction.Conflict(FileChangeReason.SizeChanged), actions(root.find("/b.txt")))
        // With deletion sync off, the same missing file is copied back from the right.
        assertEquals(Transfer(existingFile = false) to None, actions(analyze(pair()).root.find("/a.txt")))
    }

    /**
     * Builds a ProviderFile from the given checksums, time and size only, so compareFiles decides
     * on these values alone.
     */
    private fun file(md5: String?, modified: Long, size: Long = 1, sha1: String? = null) =
        ProviderFile("f", "/f", false).apply {
            md5Checksum = md5
            sha1Checksum = sha1
            this.modified = Date(modified)
            this.size = size
        }

    /**
     * A history record for /f that holds OLD and T0. The one-way tests treat a file built with md5
     * OLD and time T0 as unchanged against it.
     */
    private val record = FolderPairSyncedFile(1, "/f", "OLD", "OLD", null, null, T0, T0, 1, 1)

    @Test
    fun `conflict and replace rules when both sides changed`() {
        // Left is 10 seconds newer and both checksums differ from the record's, so both sides
        // changed and each rule picks an outcome.
        val newerLeft = file("aaa", T0 + 10_000)
        val olderRight = file("bbb", T0)
        val changed = FileSyncAction.Conflict(FileChangeReason.ChecksumChanged)
        val overwrite = Transfer(existingFile = true)
        val rename = Transfer(existingFile = true, rename = true)
        // The Overwrite rules choose by time and the Use rules by side; the Rename rules transfer
        // with rename set. ConsiderFilesEqual does nothing, and SkipFile leaves a ChecksumChanged
        // conflict on both sides.
        val expected = mapOf(
            SyncConflictRule.OverwriteOldest to (None to overwrite),
            SyncConflictRule.OverwriteNewest to (overwrite to None),
            SyncConflictRule.UseLeftFile to (None to overwrite),
            SyncConflictRule.UseRightFile to (overwrite to None),
            SyncConflictRule.Rename to (None to rename),
            SyncConflictRule.RenameNewest to (rename to None),
            SyncConflictRule.ConsiderFilesEqual to (None to None),
            SyncConflictRule.SkipFile to (changed to changed),
        )
        expected.forEach { (rule, actions) ->
            val pair = pair().copy(conflictRule = rule)
            assertEquals(actions, FileSyncAnalysisUtil.compareFiles(pair, record, SyncDirection.TwoWay, true, newerLeft, olderRight, 2000), rule.name)
        }
        // replaceFileRule Never overrides the conflict rule: UseLeftFile would overwrite the right
        // file, but here neither side acts.
        val never = pair().copy(replaceFileRule = SyncReplaceFileRule.Never, conflictRule = SyncConflictRule.UseLeftFile)
        assertEquals(None to None, FileSyncAnalysisUtil.compareFiles(never, record, SyncDirection.TwoWay, true, newerLeft, olderRight, 2000))
    }

    @Test
    fun `one-way rules`() {
        // unchanged matches the record's checksum and time, while changed differs in both.
        val unchanged = file("OLD", T0)
        val changed = file("new", T0 + 10_000)
        // The direction is set both in the pair and in compareFiles' own direction argument, and
        // deletion is passed straight through as the deletion flag.
        fun compare(direction: SyncDirection, left: ProviderFile?, right: ProviderFile?, deletion: Boolean = false, configure: (FolderPair) -> FolderPair = { it }) =
            FileSyncAnalysisUtil.compareFiles(configure(pair().copy(syncDirection = direction)), record, direction, deletion, left, right, 2000)

        val onlyChanged = { p: FolderPair -> p.copy(onlySyncChanged = true) }
        // With onlySyncChanged, a one-way sync copies a file that is missing on the target only
        // when the file changed since the record.
        assertEquals(None to None, compare(SyncDirection.ToRightFolder, unchanged, null, configure = onlyChanged))
        assertEquals(None to Transfer(existingFile = false), compare(SyncDirection.ToRightFolder, changed, null, configure = onlyChanged))
        assertEquals(Transfer(existingFile = false) to None, compare(SyncDirection.ToLeftFolder, null, changed, configure = onlyChanged))
        assertEquals(None to None, compare(SyncDirection.ToLeftFolder, null, unchanged, configure = onlyChanged))

        val notFound = FileSyncAction.NotFound
        // With deletion on in a one-way sync, a right file that changed since the record gives a
        // conflict when its left copy is missing. An unchanged right file is deleted, and
        // isDeleteWithoutConflict deletes a changed one as well.
        assertEquals(notFound to FileSyncAction.Conflict(FileChangeReason.ChecksumChanged), compare(SyncDirection.ToRightFolder, null, changed, deletion = true))
        assertEquals(notFound to Delete, compare(SyncDirection.ToRightFolder, null, unchanged, deletion = true))
        assertEquals(notFound to Delete, compare(SyncDirection.ToRightFolder, null, changed, deletion = true) { it.copy(isDeleteWithoutConflict = true) })
        // Without the deletion flag, a missing source leaves the target file alone.
        assertEquals(notFound to None, compare(SyncDirection.ToRightFolder, null, changed))
        assertEquals(Delete to notFound, compare(SyncDirection.ToLeftFolder, unchanged, null, deletion = true))

        // isDeleteAllowed turns a one-way copy into a move: the source side gets Delete and the
        // target gets the Transfer, with existingFile true when a target file is already there.
        val moving = { p: FolderPair -> p.copy(isDeleteAllowed = true) }
        assertEquals(Delete to Transfer(existingFile = false), compare(SyncDirection.ToRightFolder, changed, null, configure = moving))
        assertEquals(Delete to Transfer(existingFile = true), compare(SyncDirection.ToRightFolder, changed, file("OLD", T0, size = 1), configure = moving))
        // ToLeftFolder mirrors this with the sides swapped.
        assertEquals(Transfer(existingFile = true) to Delete, compare(SyncDirection.ToLeftFolder, file("OLD", T0), changed, configure = moving))
    }

    @Test
    fun `files are equal by MD5, then SHA-1, then size and time`() {
        val conflict = FileSyncAction.Conflict(FileChangeReason.FirstTimeSeen)
        fun compare(left: ProviderFile, right: ProviderFile) =
            FileSyncAnalysisUtil.compareFiles(pair(), null, SyncDirection.TwoWay, false, left, right, 2000)
        // MD5 is compared first and without regard to case, so a 99-second time gap does not
        // matter.
        assertEquals(None to None, compare(file("abc", T0), file("ABC", T0 + 99_000)))
        // Differing MD5 values decide the outcome even when the SHA-1 values match.
        assertEquals(conflict to conflict, compare(file("abc", T0, sha1 = "s"), file("abd", T0, sha1 = "s")))
        // With no MD5, SHA-1 decides, again without regard to case.
        assertEquals(None to None, compare(file(null, T0, sha1 = "s"), file(null, T0 + 99_000, sha1 = "S")))
        // With neither checksum, equal sizes and times within the 2000 ms passed in count as
        // equal: 1,500 ms apart passes and 2,500 ms does not.
        assertEquals(None to None, compare(file(null, T0), file(null, T0 + 1_500)))
        assertEquals(conflict to conflict, compare(file(null, T0), file(null, T0 + 2_500)))
        // A size difference is a conflict even when the times are identical.
        assertEquals(conflict to conflict, compare(file(null, T0, size = 1), file(null, T0, size = 2)))
    }

    @Test
    fun `provider limits, online-only files and the recycle bin are ignored`() {
        // A real file on disk, so in each case only the named condition differs from an accepted
        // file.
        val real = write(left, "real.txt", "x")
        fun ignored(key: String, file: ProviderFile) =
            FileSyncAnalysisUtil.checkIfItemShouldBeIgnored(key, FileSyncV2Filtering(emptyList()), local, local, file, null)

        // A path with no file behind it is reported as a provider limitation, since it cannot be
        // read.
        assertEquals(FileIgnoreReason.ProviderLimitation("File cannot be read"), ignored("/ghost", ProviderFile("ghost", File(dir, "ghost").path, false)))
        val longName = "n".repeat(300)
        // A 300-character ASCII name is 300 bytes, which is over the 255-byte limit, even though
        // it points at a real file.
        assertEquals(FileIgnoreReason.ProviderLimitation("File name is longer than 255 bytes"), ignored("/$longName", ProviderFile(longName, real.path, false)))
        // A file marked online-only is ignored even though it exists locally.
        assertEquals(FileIgnoreReason.OnlineOnlyFile, ignored("/real.txt", ProviderFile("real.txt", real.path, false).apply { onlineFileOnly = true }))
        // Only the bin folder itself is ignored as the recycle bin; a file keyed inside it is not.
        assertEquals(FileIgnoreReason.FolderSyncRecycleBin, ignored("/foldersync-recyclebin/", ProviderFile("foldersync-recyclebin", left.path, true)))
        assertNull(ignored("/foldersync-recyclebin/real.txt", ProviderFile("real.txt", real.path, false)))
        assertNull(ignored("/real.txt", ProviderFile("real.txt", real.path, false)))
    }

    /**
     * longValue follows the same rule as the settings parser: the value as a number, or 0.
     */
    private fun rule(include: Boolean, rule: SyncFilterDefinition, value: String) =
        FolderPairFilter(includeRule = include, syncRule = rule, stringValue = value, longValue = value.toLongOrNull() ?: 0)

    /**
     * Every info has time T0 and size 10; parent is the name of the holding folder and defaults to
     * root.
     */
    private fun info(name: String, isDirectory: Boolean = false, parent: String? = "root") =
        FileSyncFilterInfo(name, isDirectory, parent, T0, 10, isReadOnly = false, isHidden = false)

    @Test
    fun `filters exclude first, then keep only what the include rules match`() {
        // Exclude rules act first, so a.tmp is out although it matches the include rule. b.txt is
        // out for matching no include rule, and a folder passes.
        val files = FileSyncV2Filtering(listOf(rule(false, SyncFilterDefinition.FileType, "tmp"), rule(true, SyncFilterDefinition.FileNameStartsWith, "a")))
        assertTrue(files.excludeFile(info("a.tmp"), "/a.tmp"))
        assertFalse(files.excludeFile(info("a.txt"), "/a.txt"))
        assertTrue(files.excludeFile(info("b.txt"), "/b.txt"))
        assertFalse(files.excludeFile(info("docs", isDirectory = true), "/docs/"))

        // A folder include rule drops folders that do not match, but it leaves a file whose parent
        // is the non-matching folder other included.
        val folders = FileSyncV2Filtering(listOf(rule(true, SyncFilterDefinition.FolderNameEquals, "docs")))
        assertFalse(folders.excludeFile(info("docs", isDirectory = true), "/docs/"))
        assertTrue(folders.excludeFile(info("other", isDirectory = true), "/other/"))
        assertFalse(folders.excludeFile(info("x.txt", parent = "other"), "/other/x.txt"))

        // FileHidden with an empty value keeps only hidden files, and a folder still passes.
        val hidden = FileSyncV2Filtering(listOf(rule(true, SyncFilterDefinition.FileHidden, "")))
        assertFalse(hidden.excludeFile(info(".hidden").copy(isHidden = true), "/.hidden"))
        assertTrue(hidden.excludeFile(info("shown.txt"), "/shown.txt"))
        assertFalse(hidden.excludeFile(info("docs", isDirectory = true), "/docs/"))

        // Folder exclusions reach files too: a file whose parent name starts with cache, or whose
        // key matches the path regex, is excluded, and so is the matching folder itself.
        val both = FileSyncV2Filtering(listOf(rule(false, SyncFilterDefinition.FolderNameStartsWith, "cache"), rule(false, SyncFilterDefinition.FolderPathRegex, "^/build/")))
        assertTrue(both.excludeFile(info("x.txt", parent = "cache1"), "/cache1/x.txt"))
        assertTrue(both.excludeFile(info("cache", isDirectory = true), "/cache/"))
        assertTrue(both.excludeFile(info("out.o", parent = "build"), "/build/out.o"))
        assertTrue(both.excludeFile(info("build", isDirectory = true), "/build/"))
        assertFalse(both.excludeFile(info("x.txt", parent = "src"), "/src/x.txt"))

        // An invalid regex neither throws nor excludes. The exclusion here comes from the size
        // rule, since 10 bytes is larger than 5, as the single-rule filter below shows.
        val invalid = FileSyncV2Filtering(listOf(rule(false, SyncFilterDefinition.FileRegex, "(["), rule(false, SyncFilterDefinition.FileSizeLargerThan, "5")))
        assertTrue(invalid.excludeFile(info("a.txt"), "/a.txt"))
        assertFalse(FileSyncV2Filtering(listOf(rule(false, SyncFilterDefinition.FileRegex, "(["))).excludeFile(info("a.txt"), "/a.txt"))
    }

    @Test
    fun `an ignored child keeps its folder from being deleted`() {
        // a.txt is synced so the history holds keep/ and keep/a.txt. Then the right folder is
        // removed and an ignored .tmp file is added on the left.
        write(left, "keep/a.txt", "a")
        run(pair())
        File(right, "keep").deleteRecursively()
        write(left, "keep/x.tmp", "ignored")
        val root = analyze(pair().copy(syncDeletionEnabled = true), listOf(rule(false, SyncFilterDefinition.FileType, "tmp"))).root
        // The left folder gets no Delete, since it still holds the ignored x.tmp, while a.txt is
        // still deleted.
        assertEquals(None to FileSyncAction.NotFound, actions(root.find("/keep/")))
        assertEquals(Delete to FileSyncAction.NotFound, actions(root.find("/keep/a.txt")))
        // The ignored file's action gives failing the filters as its reason.
        assertEquals(FileSyncAction.Ignore(FileIgnoreReason.NotMatchingFilters), root.find("/keep/x.tmp").leftAction)
    }

    @Test
    fun `backup scheme analyses against a date-named folder on the target side`() {
        write(left, "a.txt", "a")
        // The pattern is a date format in which quoted text stays literal, so the target folder
        // name is backup- followed by the current year.
        val pair = pair().copy(syncDirection = SyncDirection.ToRightFolder, useBackupScheme = true, backupSchemePattern = "'backup'-yyyy")
        val analysis = analyze(pair)
        assertEquals(SyncDirection.ToRightFolder, analysis.direction)
        assertEquals("backup-" + SimpleDateFormat("yyyy").format(Date()), analysis.root.rightFile.name)
        // The right root is marked dummyFile because the dated folder has not been created yet, so
        // each item below it is a new transfer.
        assertTrue(analysis.root.rightFile.dummyFile)
        assertEquals(None to Transfer(existingFile = false), actions(analysis.root.find("/a.txt")))
    }

    @Test
    fun `recycle bin structure keeps each deleted file under the bin on its side`() {
        // After a first sync, removing the right copy makes analysis plan a Delete on the left.
        // With the recycle bin on, it also plans the bin folder and the mirrored subfolder on the
        // left, and a transfer of the file into them.
        write(left, "sub/a.txt", "a")
        run(pair())
        File(right, "sub/a.txt").delete()
        val root = analyze(pair().copy(syncDeletionEnabled = true, useRecycleBin = true)).root
        assertEquals(Delete, root.find("/sub/a.txt").leftAction)
        assertEquals(CreateFolder, root.find("/foldersync-recyclebin/").leftAction)
        assertEquals(CreateFolder, root.find("/foldersync-recyclebin/sub/").leftAction)
        val copy = root.find("/foldersync-recyclebin/sub/a.txt")
        assertEquals(Transfer(existingFile = false), copy.leftAction)
        // The bin copy's right-hand file is the left original it is copied from, and its left file
        // is marked dummyFile because the copy does not exist yet.
        assertEquals(File(left, "sub/a.txt").path, copy.rightFile.path)
        assertTrue(copy.leftFile.dummyFile)
    }
}
