package dk.ixmerex.foldersync.enums

enum class SyncDirection { TwoWay, ToRightFolder, ToLeftFolder }

enum class SyncSource { Left, Right }

fun SyncSource.invert(): SyncSource = if (this == SyncSource.Left) SyncSource.Right else SyncSource.Left

enum class SyncStatus { SyncOK, SyncFailed, SyncConflict }

enum class SyncLogType {
    FolderNotFoundError,
    BackupModeFolderName,
    CreatedFolder,
    CreateFolderError,
    ConflictingModifications,
    TransferFile,
    TransferError,
    SetModifiedTimeError,
    DeletedFile,
    DeletedFolder,
    DeletionError,
}

/**
 * What a two-sided change does; SkipFile leaves both files and reports a conflict.
 */
enum class SyncConflictRule {
    OverwriteOldest,
    OverwriteNewest,
    UseLeftFile,
    UseRightFile,
    Rename,
    RenameNewest,
    ConsiderFilesEqual,
    SkipFile,
}

/**
 * Always replaces an existing file that the rules say to overwrite; Never keeps it.
 */
enum class SyncReplaceFileRule { Always, Never }

/**
 * The filter rules. Size rules take bytes, time rules epoch milliseconds, age rules days (or
 * minutes where named); the name, path and regex rules take text.
 */
enum class SyncFilterDefinition {
    FileType,
    FileSizeLargerThan,
    FileSizeSmallerThan,
    FileTimeLargerThan,
    FileTimeSmallerThan,
    FileAgeOlder,
    FileAgeOlderMinutes,
    FileAgeNewer,
    FileAgeNewerMinutes,
    FileNameContains,
    FileNameEquals,
    FileNameStartsWith,
    FileNameEndsWith,
    FileRegex,
    FilePathRegex,
    FileModifiedTimeRegex,
    FileReadOnly,
    FileHidden,
    FolderNameStartsWith,
    FolderNameContains,
    FolderNameEquals,
    FolderNameEndsWith,
    FolderPathRegex,
    FolderRegex,
    FolderAgeOlder,
    FolderAgeNewer,
}
