/*
 * Runs one folder-pair sync from a properties file. Building the task turns the settings into a
 * PreferenceManager, a FolderPair and its filters, so a missing or malformed setting throws before
 * any folder is read. run opens the SQLite database, loads the pair's synced-file history and
 * creates a sync log. It then analyses both local folders and hands the analysis to the engine,
 * which works with the same history, repos and cancellation scope. main loads the settings,
 * installs a console log sink, runs the task and turns the resulting status into an exit code.
 */
package dk.ixmerex.foldersync.tasks

import dk.ixmerex.android.providers.client.localstorage.LocalStorageClient
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairFilter
import dk.ixmerex.foldersync.database.model.v2.FolderPairSchedule
import dk.ixmerex.foldersync.database.repo.v2.FolderPairSyncedFilesRepo
import dk.ixmerex.foldersync.database.repo.v2.SyncLogsRepo
import dk.ixmerex.foldersync.enums.SyncConflictRule
import dk.ixmerex.foldersync.enums.SyncDirection
import dk.ixmerex.foldersync.enums.SyncFilterDefinition
import dk.ixmerex.foldersync.enums.SyncReplaceFileRule
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.services.MediaScannerService
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.foldersync.sync.observer.FileSyncProgress
import dk.ixmerex.kotlin.foldersync.syncengine.FileSyncAnalysis
import dk.ixmerex.kotlin.foldersync.syncengine.FileSyncEngine
import dk.ixmerex.kotlin.foldersync.syncengine.util.FileSyncV2Filtering
import dk.ixmerex.kotlin.foldersync.syncengine.util.logSyncInfo
import dk.ixmerex.kotlin.logging.LogSink
import dk.ixmerex.kotlin.logging.Logger
import dk.ixmerex.kotlin.logging.tag
import dk.ixmerex.kotlin.scope.HandleScope
import dk.ixmerex.kotlin.util.appDataDir
import java.io.File
import java.sql.DriverManager
import java.util.Properties
import kotlin.system.exitProcess

/**
 * Syncs one folder pair as its settings describe it, on this machine's file system, with the
 * pair's history and sync logs kept in the SQLite database between runs.
 */
class FileSyncTask(private val settings: Properties) {
    /**
     * Returns the trimmed value of a setting. A missing key falls back to default, and with no
     * default it throws. A key that is present but blank stays blank and does not take the
     * default.
     */
    private fun text(key: String, default: String? = null): String =
        settings.getProperty(key)?.trim() ?: default ?: throw IllegalArgumentException("Setting $key is missing")

    /**
     * Only true or false parse, case-sensitive after trimming, so values such as yes or TRUE
     * throw.
     */
    private fun flag(key: String, default: Boolean): Boolean =
        text(key, default.toString()).toBooleanStrictOrNull() ?: throw IllegalArgumentException("Setting $key must be true or false")

    /**
     * The value must fit a Long, so 2.5, or an empty value written out, throws rather than falling
     * back to the default.
     */
    private fun number(key: String, default: Long): Long =
        text(key, default.toString()).toLongOrNull() ?: throw IllegalArgumentException("Setting $key must be a whole number")

    /**
     * Matches a constant's exact name, case included, so twoway is rejected and TwoWay is
     * accepted. reified T lets enumValues list the allowed names in the error.
     */
    private inline fun <reified T : Enum<T>> choice(key: String, default: T): T {
        val value = text(key, default.name)
        return enumValues<T>().firstOrNull { it.name == value }
            ?: throw IllegalArgumentException("Setting $key must be one of ${enumValues<T>().joinToString()}")
    }

    /**
     * The thread count is read as a Long and narrowed to Int; msToIgnore defaults to 2000.
     */
    val preferenceManager = PreferenceManager(
        syncTransferThreadCount = number("syncTransferThreadCount", 1).toInt(),
        loggingEnabled = flag("loggingEnabled", false),
        msToIgnore = number("msToIgnore", 2000)
    )

    /**
     * leftFolder and rightFolder have no default, so leaving either out throws, and both are made
     * absolute against the working directory. backupSchemePattern is read directly, so a missing
     * one stays null instead of throwing.
     */
    val folderPair = FolderPair(
        id = number("id", 1),
        name = text("name", "Folder pair"),
        leftFolderId = File(text("leftFolder")).absolutePath,
        rightFolderId = File(text("rightFolder")).absolutePath,
        syncDirection = choice("syncDirection", SyncDirection.TwoWay),
        syncDeletionEnabled = flag("syncDeletionEnabled", false),
        isDeleteAllowed = flag("isDeleteAllowed", false),
        isDeleteWithoutConflict = flag("isDeleteWithoutConflict", false),
        onlySyncChanged = flag("onlySyncChanged", false),
        replaceFileRule = choice("replaceFileRule", SyncReplaceFileRule.Always),
        conflictRule = choice("conflictRule", SyncConflictRule.SkipFile),
        preserveTimestamps = flag("preserveTimestamps", true),
        disableChecksumCalculation = flag("disableChecksumCalculation", false),
        useRecycleBin = flag("useRecycleBin", false),
        useBackupScheme = flag("useBackupScheme", false),
        backupSchemePattern = settings.getProperty("backupSchemePattern")?.trim(),
        backupOnlyIfChanged = flag("backupOnlyIfChanged", false)
    )

    /**
     * filter.N = include|exclude, Rule, value: the value is the rule's text, and its number where
     * it is one.
     */
    val filters = settings.stringPropertyNames().filter { it.startsWith("filter.") }.sorted().map { key ->
        val parts = text(key).split(",", limit = 3).map { it.trim() }
        // Keys were sorted as strings, so filter.10 comes before filter.2. Each value is split
        // only at its first two commas, so the value part may itself contain commas, as a regex
        // can.
        val rule = SyncFilterDefinition.entries.firstOrNull { it.name == parts.getOrNull(1) }
        // Rejects a value with fewer than three parts, a mode other than lowercase include or
        // exclude, or an unknown rule name. getOrNull(1) keeps a one-part value from throwing an
        // index error before this check.
        if (parts.size < 3 || parts[0] !in listOf("include", "exclude") || rule == null) {
            throw IllegalArgumentException("Setting $key must be include|exclude, a filter rule and a value")
        }
        // longValue is the value parsed as a number, or 0 when it is not one. For example,
        // exclude,FileType,tmp gives stringValue tmp and longValue 0, while
        // exclude,FileSizeLargerThan,5 gives longValue 5.
        FolderPairFilter(includeRule = parts[0] == "include", syncRule = rule, stringValue = parts[2], longValue = parts[2].toLongOrNull() ?: 0L)
    }

    /**
     * Defaults to foldersync.db in the FolderSync application data folder; a relative path in the
     * setting resolves against the working directory.
     */
    private val database = File(text("database", File(appDataDir("FolderSync"), "foldersync.db").path))

    fun run(): Pair<SyncStatus, FileSyncProgress> {
        // The database's parent folders are created first, since SQLite creates the file but not
        // missing folders. absoluteFile keeps parentFile from being null for a bare file name.
        database.absoluteFile.parentFile.mkdirs()
        // One connection serves both repos, and use closes it when run returns or throws, after
        // the engine has finished.
        DriverManager.getConnection("jdbc:sqlite:${database.path}").use { connection ->
            val syncLogsRepo = SyncLogsRepo(connection)
            val syncedFilesRepo = FolderPairSyncedFilesRepo(connection)
            // History is read before the sync and given to both the analysis and the engine. The
            // test shows it is what lets a later run treat a file missing on one side as a
            // deletion.
            val history = syncedFilesRepo.getByFolderPair(folderPair)
            val syncLog = syncLogsRepo.createSyncLog(folderPair)
            logSyncInfo(tag(), preferenceManager.getLoggingEnabled(), folderPair, FolderPairSchedule(folderPair.id, "manual"))
            return HandleScope.create().use { scope ->
                val leftProvider = LocalStorageClient()
                val rightProvider = LocalStorageClient()
                // Analysis finishes before the engine starts. It plans a left and a right action
                // for each item, and it throws FolderNotFoundException when a root folder is
                // missing, which main reports as a failure.
                val analysis = FileSyncAnalysis(
                    cancellationToken = scope,
                    preferenceManager = preferenceManager,
                    syncLogsRepo = syncLogsRepo,
                    syncLog = syncLog,
                    folderPair = folderPair,
                    leftProvider = leftProvider,
                    rightProvider = rightProvider,
                    historyMap = history,
                    filters = FileSyncV2Filtering(filters)
                ).analyze()
                val progress = FileSyncProgress()
                // Both sides use a LocalStorageClient, which is why providersAreUsingSameAccount
                // is passed as true. The engine fills progress as it applies the analysis.
                val completion = FileSyncEngine(
                    cancellationToken = scope,
                    preferenceManager = preferenceManager,
                    syncObserver = FileSyncObserverService(),
                    mediaScannerService = MediaScannerService(),
                    syncProgress = progress,
                    folderPair = folderPair,
                    syncLog = syncLog,
                    leftProvider = leftProvider,
                    rightProvider = rightProvider,
                    providersAreUsingSameAccount = true,
                    historyMap = history,
                    syncedFilesRepo = syncedFilesRepo,
                    syncLogsRepo = syncLogsRepo,
                    tempFolder = File(System.getProperty("java.io.tmpdir"))
                ).sync(analysis)
                // A SyncFailed status is returned rather than thrown; main maps it to exit code 1.
                completion.status to progress
            }
        }
    }
}

/**
 * Log lines go to standard error, debug lines only when logging is enabled.
 */
class ConsoleLogSink(private val debugEnabled: Boolean) : LogSink {
    /**
     * Every level goes to standard error with a one-letter prefix. A throwable adds only its
     * toString in parentheses, so no stack trace is printed.
     */
    private fun write(level: String, tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("$level $tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }

    override fun info(tag: String, message: String) = write("I", tag, message)
    /**
     * Debug lines, with or without a throwable, are dropped unless loggingEnabled was true.
     */
    override fun debug(tag: String, message: String) { if (debugEnabled) write("D", tag, message) }
    override fun info(throwable: Throwable, tag: String, message: String) = write("I", tag, message, throwable)
    override fun warn(tag: String, message: String) = write("W", tag, message)
    override fun debug(throwable: Throwable, tag: String, message: String) { if (debugEnabled) write("D", tag, message, throwable) }
    override fun error(tag: String, message: String) = write("E", tag, message)
    override fun warn(throwable: Throwable, tag: String, message: String) = write("W", tag, message, throwable)
    override fun error(throwable: Throwable, tag: String, message: String) = write("E", tag, message, throwable)
}

/**
 * Usage: FileSyncTask <settings.properties>. Ends normally when the sync ends SyncOK or
 * SyncConflict, and exits with 1 when it fails or cannot start.
 */
fun main(args: Array<String>) {
    // Any exception from reading the file, building the task or running it prints its message and
    // ends the process with 1. When the exception has no message, the exception itself is printed
    // instead.
    val (status, progress) = try {
        require(args.size == 1) { "Usage: FileSyncTask <settings.properties>" }
        // File.reader reads UTF-8. Properties.load still treats a backslash as an escape, so
        // Windows paths need doubled backslashes or forward slashes.
        val settings = Properties().apply { File(args[0]).reader().use { load(it) } }
        val task = FileSyncTask(settings)
        // The sink depends on the loggingEnabled setting, so it is installed only after the task
        // has parsed the settings.
        Logger.setSink(ConsoleLogSink(task.preferenceManager.getLoggingEnabled()))
        task.run()
    } catch (ex: Exception) {
        println("Sync failed: ${ex.message ?: ex}")
        exitProcess(1)
    }
    // Each counter prints as done/planned, through FileSyncProgress.toString.
    println("Status: $status")
    println("Counts: $progress")
    // Conflicts end normally; only SyncFailed exits with 1.
    if (status == SyncStatus.SyncFailed) exitProcess(1)
}
