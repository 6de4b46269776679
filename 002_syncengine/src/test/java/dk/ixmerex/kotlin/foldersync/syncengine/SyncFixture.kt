/*
 * Gives each test two folders under a JUnit temporary directory, an in-memory SQLite database for
 * sync logs and synced-file history, one HandleScope and one LocalStorageClient. analyze and sync
 * build FileSyncAnalysis and FileSyncEngine from these parts, and sync needs an analysis made
 * first; run does both steps in turn. Both read the history from filesRepo at the moment of the
 * call, so each sync sees what earlier syncs stored. logItems and files read the results back for
 * the assertions.
 */
package dk.ixmerex.kotlin.foldersync.syncengine

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.client.localstorage.LocalStorageClient
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairFilter
import dk.ixmerex.foldersync.database.repo.v2.FolderPairSyncedFilesRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.domain.models.FileSyncAnalysisData
import dk.ixmerex.foldersync.domain.models.FileSyncElement
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.services.MediaScannerService
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.FileSyncProgress
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncV2Filtering
import dk.ixmerex.kotlin.scope.HandleScope
import java.io.File
import java.sql.DriverManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/**
 * Two folders, a database and the engine's parts, joined as FileSyncTask joins them.
 */
abstract class SyncFixture {
    /**
     * JUnit sets this folder only after the object is built, which is why left and right are lazy.
     */
    @TempDir
    lateinit var dir: File
    val left by lazy { File(dir, "left").apply { mkdirs() } }
    val right by lazy { File(dir, "right").apply { mkdirs() } }
    /**
     * Each test instance opens its own in-memory database, and closing it after the test discards
     * it.
     */
    val connection = DriverManager.getConnection("jdbc:sqlite::memory:")
    val logsRepo = SyncLogsRepo(connection)
    val filesRepo = FolderPairSyncedFilesRepo(connection)
    val scope = HandleScope.create()
    val local = LocalStorageClient()

    @AfterEach
    fun closeDatabase() = connection.close()

    /**
     * The fixed id 1 lets every call, and every copy() with changed settings, share the same
     * history and logs.
     */
    fun pair() = FolderPair(id = 1, name = "test", leftFolderId = left.path, rightFolderId = right.path)

    /**
     * Missing parent folders are made first, and the time is set after the text is written,
     * because writing would reset it.
     */
    fun write(root: File, path: String, text: String, modified: Long = T0): File =
        File(root, path).apply { parentFile.mkdirs(); writeText(text); setLastModified(modified) }

    fun analyze(
        pair: FolderPair,
        filters: List<FolderPairFilter> = emptyList(),
        leftProvider: Provider = local,
        rightProvider: Provider = local,
    ): FileSyncAnalysisData = FileSyncAnalysis(
        cancellationToken = scope,
        preferenceManager = PreferenceManager(1, false, 2000),
        syncLogsRepo = logsRepo,
        syncLog = logsRepo.createSyncLog(pair),
        folderPair = pair,
        leftProvider = leftProvider,
        rightProvider = rightProvider,
        historyMap = filesRepo.getByFolderPair(pair),
        filters = FileSyncV2Filtering(filters)
    ).analyze()

    /**
     * threads becomes the first PreferenceManager argument; each call opens a new sync log, and
     * both sides use the same local provider.
     */
    fun sync(pair: FolderPair, analysis: FileSyncAnalysisData, threads: Int = 1, progress: FileSyncProgress = FileSyncProgress()): SyncStatus =
        FileSyncEngine(
            cancellationToken = scope,
            preferenceManager = PreferenceManager(threads, false, 2000),
            syncObserver = FileSyncObserverService(),
            mediaScannerService = MediaScannerService(),
            syncProgress = progress,
            folderPair = pair,
            syncLog = logsRepo.createSyncLog(pair),
            leftProvider = local,
            rightProvider = local,
            providersAreUsingSameAccount = true,
            historyMap = filesRepo.getByFolderPair(pair),
            syncedFilesRepo = filesRepo,
            syncLogsRepo = logsRepo,
            tempFolder = dir,
            retries = 0
        ).sync(analysis).status

    fun run(pair: FolderPair, filters: List<FolderPairFilter> = emptyList()) = sync(pair, analyze(pair, filters))

    /**
     * Every sync log item so far, as "Type Source item".
     */
    fun logItems(): List<String> = connection.createStatement().use { statement ->
        statement.executeQuery("SELECT type, source, item FROM sync_log_items ORDER BY id").use {
            // The sequence ends at the first null, which comes when the result set has no more
            // rows.
            generateSequence { if (it.next()) "${it.getString(1)} ${it.getString(2)} ${it.getString(3)}" else null }.toList()
        }
    }

    /**
     * Keys are paths relative to root with the platform's separator, and empty folders are left
     * out.
     */
    fun files(root: File): Map<String, String> =
        root.walk().filter { it.isFile }.associate { it.relativeTo(root).path to it.readText() }

    /**
     * Searches depth first; runCatching swallows the exception from a subtree without a match, so
     * the search moves on to the next child and throws only when none matches.
     */
    fun FileSyncElement.find(key: String): FileSyncElement =
        if (this.key == key) this else children.firstNotNullOfOrNull { runCatching { it.find(key) }.getOrNull() }
            ?: throw NoSuchElementException(key)

    companion object {
        // A whole number of seconds given in milliseconds.
        const val T0 = 1_600_000_000_000L
    }
}
