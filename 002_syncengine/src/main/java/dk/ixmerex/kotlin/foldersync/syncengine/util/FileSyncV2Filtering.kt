/*
 * Decides whether a file or folder should be left out of a sync, based on a list of include and
 * exclude rules. The constructor splits the rules by their include flag and counts the include
 * rules by kind. excludeFile checks the exclude rules first. If any include rules exist, it then
 * requires a match from each kind of include rule that is present. Three private matchers each
 * walk a rule list and return on the first matching rule: file rules against files, folder rules
 * against folders, and folder rules against a file's key or parent key. Text checks lowercase both
 * sides with the default locale, regexes are compiled case-insensitively on every check, and a
 * rule that throws is logged and treated as not matching.
 */
package dk.ixmerex.kotlin.foldersync.syncengine.util

import dk.ixmerex.foldersync.database.model.v2.FolderPairFilter
import dk.ixmerex.foldersync.enums.SyncFilterDefinition.*
import dk.ixmerex.foldersync.sync.FileSyncFilter
import dk.ixmerex.foldersync.sync.FileSyncFilterInfo
import dk.ixmerex.kotlin.logging.Logger
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.regex.Pattern

/**
 * Implements FileSyncFilter, where a true result from excludeFile means the item is skipped. All
 * rule lists and counters are fixed once the constructor finishes.
 */
class FileSyncV2Filtering(filters: List<FolderPairFilter>) : FileSyncFilter {
    /**
     * Renders a modification time as a UTC text stamp for FileModifiedTimeRegex; for example,
     * epoch millisecond 0 becomes "1970-01-01T00:00:00Z".
     */
    private val modifiedTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .withZone(ZoneId.of("UTC"))
    /**
     * Rules are split only by their includeRule flag, so the same rule kind can appear in both
     * lists with opposite effects.
     */
    private val includeFilters = filters.filter { it.includeRule }
    private val excludeFilters = filters.filter { !it.includeRule }
    private val containsIncludeFilter = includeFilters.isNotEmpty()
    private val containsExcludeFilter = excludeFilters.isNotEmpty()
    /**
     * Captured once at construction, so every lowercase comparison in this instance uses the same
     * locale.
     */
    private val defaultLocale = Locale.getDefault()
    /**
     * 24 * 60 * 60 * 1000 milliseconds, the unit multiplier for day-based age rules.
     */
    private val dayInMilliseconds = 86_400_000L
    /**
     * 60 * 1000 milliseconds, the unit multiplier for minute-based age rules.
     */
    private val minuteInMilliseconds = 60_000L
    /**
     * These counters are filled only from the include rules in init. A count of zero makes
     * excludeFile treat that category as passed.
     */
    private var folderIncludeFilterCount = 0
    private var fileIncludeFilterCount = 0
    private var fileFolderIncludeFilterCount = 0

    /**
     * Exclude rules are only logged. Include rules are also classified, so that excludeFile knows
     * which categories must match.
     */
    init {
        Logger.debug("FileSyncFiltering", "ExcludeFilters found: " + excludeFilters.size)
        excludeFilters.forEach {
            val filterDefinition = it.syncRule
            val filterString = it.stringValue
            val filterNumber = it.longValue
            val filterInclude = it.includeRule
            Logger.debug(
                "FileSyncFiltering",
                " - Rule = $filterDefinition, ${if (filterInclude) "Include" else "Exclude"}, String = $filterString, Long = $filterNumber"
            )
        }

        Logger.debug("FileSyncFiltering", "IncludeFilters found: " + includeFilters.size)
        includeFilters.forEach {
            val filterDefinition = it.syncRule
            val filterString = it.stringValue
            val filterNumber = it.longValue
            val filterInclude = it.includeRule
            Logger.debug(
                "FileSyncFiltering",
                " - Rule = $filterDefinition, ${if (filterInclude) "Include" else "Exclude"}, String = $filterString, Long = $filterNumber"
            )

            // File-only rule kinds raise fileIncludeFilterCount. Every rule kind not listed here
            // is counted as a folder rule.
            when (filterDefinition) {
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
                FileHidden -> {
                    // File filter
                    fileIncludeFilterCount++
                }

                // These two kinds are checked by matchFolderFilters for folders and by
                // matchFileToFolderFilters for files, so they count toward both categories.
                FolderNameStartsWith,
                FolderPathRegex -> {
                    // Both file filter and folder filter
                    fileFolderIncludeFilterCount++
                    folderIncludeFilterCount++
                }

                else -> {
                    folderIncludeFilterCount++
                    // Folder filter
                }
            }
        }
    }

    /**
     * Exclude rules take priority: a single exclude match skips the item before any include rule
     * is consulted.
     */
    override fun excludeFile(file: FileSyncFilterInfo, fileKey: String): Boolean {
        if (containsExcludeFilter) {
            // Exclude
            if (file.isDirectory) {
                // Folders
                if (matchFolderFilters(
                        rules = excludeFilters,
                        file = file,
                        fileKey = fileKey
                    )
                ) {
                    // A folder is excluded when any exclude rule in matchFolderFilters matches it.
                    return true
                }
            } else {
                // Files
                if (matchFileFilters(excludeFilters, file, fileKey) ||
                    matchFileToFolderFilters(excludeFilters, file, fileKey)
                ) {
                    // A file is excluded if it matches either a file rule, or a folder rule
                    // applied to its key or parent key.
                    return true
                }
            }
        }
        // Once any include rule exists, an item that does not pass the include checks falls
        // through to the return true below.
        if (containsIncludeFilter) {
            // Include only
            if (file.isDirectory) {
                // Folders
                if (folderIncludeFilterCount == 0 ||
                    matchFolderFilters(
                        rules = includeFilters,
                        file = file,
                        fileKey = fileKey
                    )
                ) {
                    return false
                }
            } else {
                // Files
                val fileFilterMatch = fileIncludeFilterCount == 0 || matchFileFilters(includeFilters, file, fileKey)
                val fileToFolderFilterMatch = fileFolderIncludeFilterCount == 0 || matchFileToFolderFilters(
                    includeFilters,
                    file,
                    fileKey
                )
                if (fileFilterMatch && fileToFolderFilterMatch) {
                    return false
                }
            }
            // The item has include rules to satisfy and did not satisfy them, so it is excluded.
            return true
        }
        // No exclude rule matched and no include rules exist, so the item is kept.
        return false
    }

    /**
     * Applies the folder-style rules to a file by looking at the file's own key or its parent's
     * key. A directory always yields false.
     */
    private fun matchFileToFolderFilters(
        rules: List<FolderPairFilter>,
        file: FileSyncFilterInfo,
        fileKey: String
    ): Boolean {
        if (!file.isDirectory) {
            // When the parent key is null, only the slash-path check below can match.
            val parentFolderKey = file.parentKey
            rules.forEach { filter ->
                try {
                    val filterString = filter.stringValue
                    when (filter.syncRule) {

                        FolderNameStartsWith -> {
                            // A filter string containing a slash is treated as a path prefix of
                            // the file's full key; for example, "docs/old" matches the key
                            // "Docs/Old/a.txt".
                            if (filterString?.contains("/") == true) {
                                if (fileKey.lowercase(defaultLocale)
                                        .startsWith(filterString.lowercase(defaultLocale))
                                ) {
                                    return true
                                }
                            }
                            // Compares against the whole parent key, not just the last folder
                            // name, so "doc" matches a parent key "documents/x".
                            if (filterString != null && parentFolderKey != null
                                && parentFolderKey.lowercase(defaultLocale)
                                    .startsWith(filterString.lowercase(defaultLocale))
                            ) {
                                return true
                            }
                        }

                        // find() lets the pattern match anywhere in the key unless the pattern
                        // anchors itself with ^ or $.
                        FolderPathRegex ->
                            if (filterString != null && Pattern.compile(
                                    filterString,
                                    Pattern.CASE_INSENSITIVE
                                ).matcher(fileKey)
                                    .find()
                            ) {
                                return true
                            }

                        else -> {
                            // Not a folder filter
                        }
                    }
                } catch (e: Exception) {
                    // For example, an invalid regex throws here. Only that rule is skipped, and
                    // the loop goes on to the next one.
                    Logger.error("FileSyncFiltering", e, "Error when checking file against folder filter")
                }
            }
        }
        return false
    }

    /**
     * Returns true on the first file rule that matches. Directories always yield false.
     */
    private fun matchFileFilters(
        rules: List<FolderPairFilter>,
        file: FileSyncFilterInfo,
        fileKey: String
    ): Boolean {
        val fileName = file.name
        if (!file.isDirectory) {
            rules.forEach { filter ->
                try {
                    // The current time is read again for each rule, so age checks within one call
                    // can differ by the few milliseconds the loop takes.
                    val now = System.currentTimeMillis()
                    val filterString = filter.stringValue
                    val modifiedTime = file.modifiedTime
                    when (filter.syncRule) {
                        // A dot is prepended, so "jpg" matches "photo.JPG" but not a file named
                        // "xjpg".
                        FileType ->
                            if (filterString != null && fileName.lowercase(defaultLocale)
                                    .endsWith(".${filterString.lowercase(defaultLocale)}")
                            ) {
                                return true
                            }

                        // The size comparisons are strict: a file whose size equals the limit
                        // matches neither FileSizeLargerThan nor FileSizeSmallerThan.
                        FileSizeLargerThan ->
                            if (file.size > filter.longValue) {
                                return true
                            }

                        FileSizeSmallerThan ->
                            if (file.size < filter.longValue) {
                                return true
                            }

                        // The raw modifiedTime is compared with longValue directly, with no unit
                        // conversion. A null modifiedTime never matches the time or age rules.
                        FileTimeLargerThan ->
                            if (modifiedTime != null && modifiedTime > filter.longValue) {
                                return true
                            }

                        FileTimeSmallerThan ->
                            if (modifiedTime != null && modifiedTime < filter.longValue) {
                                return true
                            }

                        // longValue is a number of days. For example, 7 gives 604,800,000 ms, so a
                        // file last modified 8 days ago matches FileAgeOlder.
                        FileAgeOlder ->
                            if (modifiedTime != null && (now - modifiedTime) > filter.longValue * dayInMilliseconds) {
                                return true
                            }

                        // longValue is a number of minutes. For example, 30 gives 1,800,000 ms.
                        FileAgeOlderMinutes ->
                            if (modifiedTime != null && (now - modifiedTime) > filter.longValue * minuteInMilliseconds) {
                                return true
                            }

                        // A modification time in the future gives a negative age, which always
                        // counts as newer.
                        FileAgeNewer ->
                            if (modifiedTime != null && (now - modifiedTime) < filter.longValue * dayInMilliseconds) {
                                return true
                            }

                        FileAgeNewerMinutes ->
                            if (modifiedTime != null && (now - modifiedTime) < filter.longValue * minuteInMilliseconds) {
                                return true
                            }

                        // Substring test with both sides lowercased, matching anywhere in the file
                        // name.
                        FileNameContains ->
                            if (filterString != null && fileName.lowercase(defaultLocale)
                                    .contains(filterString.lowercase(defaultLocale))
                            ) {
                                return true
                            }

                        FileNameEquals ->
                            if (filterString != null && fileName.lowercase(defaultLocale) == filterString.lowercase(
                                    defaultLocale
                                )
                            ) {
                                return true
                            }

                        FileNameStartsWith ->
                            if (filterString != null && fileName.lowercase(defaultLocale)
                                    .startsWith(filterString.lowercase(defaultLocale))
                            ) {
                                return true
                            }

                        FileNameEndsWith ->
                            if (filterString != null && fileName.lowercase(defaultLocale)
                                    .endsWith(filterString.lowercase(defaultLocale))
                            ) {
                                return true
                            }

                        // FileRegex searches only the file name, while FilePathRegex below
                        // searches the full key.
                        FileRegex ->
                            if (filterString != null && Pattern.compile(
                                    filterString,
                                    Pattern.CASE_INSENSITIVE
                                ).matcher(fileName)
                                    .find()
                            ) {
                                return true
                            }

                        FilePathRegex ->
                            if (filterString != null && Pattern.compile(
                                    filterString,
                                    Pattern.CASE_INSENSITIVE
                                ).matcher(fileKey)
                                    .find()
                            ) {
                                return true
                            }

                        // Searches the UTC stamp built by modifiedTimeFormatter. For example, the
                        // pattern "T23:" matches files modified during hour 23 UTC.
                        FileModifiedTimeRegex -> {
                            val time = file.modifiedTime
                            if (time != null && filterString != null) {
                                val timeDate = modifiedTimeFormatter.format(
                                    Instant.ofEpochMilli(time)
                                )
                                if (Pattern.compile(
                                        filterString,
                                        Pattern.CASE_INSENSITIVE
                                    ).matcher(timeDate).find()) {
                                    return true
                                }
                            }
                        }

                        // FileReadOnly and FileHidden ignore the rule's string and number values.
                        FileReadOnly ->
                            // Match if file is readonly
                            if (file.isReadOnly) {
                                return true
                            }

                        FileHidden ->
                            // Match if file is hidden
                            if (file.isHidden) {
                                return true
                            }

                        else -> {
                            // Not a file filter
                        }
                    }
                } catch (e: Exception) {
                    // The failing rule counts as not matching, and the remaining rules are still
                    // checked.
                    Logger.error("FileSyncFiltering", e, "Error when checking file against file filter")
                }
            }
        }
        return false
    }

    /**
     * Returns true on the first folder rule that matches the directory itself. Files always yield
     * false.
     */
    private fun matchFolderFilters(
        rules: List<FolderPairFilter>,
        file: FileSyncFilterInfo,
        fileKey: String
    ): Boolean {
        val folderName = file.name
        if (file.isDirectory) {
            rules.forEach { filter ->
                try {
                    val now = System.currentTimeMillis()
                    val filterString = filter.stringValue
                    val modifiedTime = file.modifiedTime
                    when (filter.syncRule) {

                        // Uses the same slash rule as matchFileToFolderFilters, but the fallback
                        // compares the folder's own name rather than a parent key.
                        FolderNameStartsWith -> {
                            if (filterString?.contains("/") == true) {
                                if (fileKey.lowercase(defaultLocale)
                                        .startsWith(filterString.lowercase(defaultLocale))
                                ) {
                                    return true
                                }
                            }
                            if (filterString != null && folderName.lowercase(defaultLocale)
                                    .startsWith(filterString.lowercase(defaultLocale))
                            ) {
                                return true
                            }
                        }

                        FolderPathRegex ->
                            if (filterString != null && Pattern.compile(
                                    filterString,
                                    Pattern.CASE_INSENSITIVE
                                ).matcher(fileKey)
                                    .find()
                            ) {
                                return true
                            }

                        // With a slash, the filter may match anywhere in the full key. Without
                        // one, it is tested against the folder name only.
                        FolderNameContains -> {
                            if (filterString?.contains("/") == true) {
                                if (fileKey.lowercase(defaultLocale)
                                        .contains(filterString.lowercase(defaultLocale))
                                ) {
                                    return true
                                }
                            }
                            if (filterString != null && folderName.lowercase(defaultLocale)
                                    .contains(filterString.lowercase(defaultLocale))
                            ) {
                                return true
                            }
                        }

                        // With a slash, the whole key must equal the filter. Otherwise, the folder
                        // name alone must equal it.
                        FolderNameEquals -> {
                            if (filterString?.contains("/") == true) {
                                if (fileKey.lowercase(defaultLocale) == filterString.lowercase(
                                        defaultLocale
                                    )
                                ) {
                                    return true
                                }
                            }
                            if (filterString != null && folderName.lowercase(defaultLocale) == filterString.lowercase(
                                    defaultLocale
                                )
                            ) {
                                return true
                            }
                        }

                        // With a slash, the filter is compared with the end of the full key.
                        // Otherwise, it is compared with the end of the folder name.
                        FolderNameEndsWith -> {
                            if (filterString?.contains("/") == true) {
                                if (fileKey.lowercase(defaultLocale)
                                        .endsWith(filterString.lowercase(defaultLocale))
                                ) {
                                    return true
                                }
                            }
                            if (filterString != null && folderName.lowercase(defaultLocale)
                                    .endsWith(filterString.lowercase(defaultLocale))
                            ) {
                                return true
                            }
                        }

                        // Uses the same day arithmetic as FileAgeOlder and FileAgeNewer, applied
                        // to the folder's own modification time.
                        FolderAgeOlder ->
                            if (modifiedTime != null && (now - modifiedTime) > filter.longValue * dayInMilliseconds) {
                                return true
                            }

                        FolderAgeNewer ->
                            if (modifiedTime != null && (now - modifiedTime) < filter.longValue * dayInMilliseconds) {
                                return true
                            }

                        // Searches only the folder name, unlike FolderPathRegex, which searches
                        // the full key.
                        FolderRegex ->
                            if (filterString != null && Pattern.compile(
                                    filterString,
                                    Pattern.CASE_INSENSITIVE
                                ).matcher(folderName).find()) {
                                return true
                            }

                        else -> {
                            // Not a folder filter
                        }
                    }
                } catch (e: Exception) {
                    // As in the file matchers, an error skips only that rule.
                    Logger.error("FileSyncFiltering", e, "Error when checking folder against folder filter")
                }
            }
        }
        // Reached when the item is a file or no folder rule matched.
        return false
    }
}
