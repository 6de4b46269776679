/*
 * Keeps, per folder pair and item key, what both sides were after the item's last sync, in one
 * table keyed by (folder_pair_id, item_key). The table is created when the repo is built.
 * getByFolderPair loads a pair's whole history into a map, update writes one record over any
 * earlier one, and the delete calls remove keys in a batch. Every query after construction locks
 * the connection object itself, so it takes turns with any other code that locks the same
 * connection.
 */
package dk.ixmerex.foldersync.database.repo.v2

import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.FolderPairSyncedFile
import java.sql.Connection

/**
 * Each folder pair's history: one record an item key, as both sides held it after its last sync.
 * Calls from several threads take turns on the connection.
 */
class FolderPairSyncedFilesRepo(private val connection: Connection) {
    /**
     * IF NOT EXISTS keeps the stored history when the repo is built again. This step takes no
     * lock, so the repo must be built before other threads use the connection.
     */
    init {
        connection.createStatement().use {
            it.executeUpdate(
                "CREATE TABLE IF NOT EXISTS folder_pair_synced_files (folder_pair_id INTEGER NOT NULL, " +
                    "item_key TEXT NOT NULL, left_md5 TEXT, right_md5 TEXT, left_sha1 TEXT, right_sha1 TEXT, " +
                    "left_modified INTEGER NOT NULL, right_modified INTEGER NOT NULL, left_size INTEGER NOT NULL, " +
                    "right_size INTEGER NOT NULL, PRIMARY KEY (folder_pair_id, item_key))"
            )
        }
    }

    /**
     * Gives an empty map for a pair with no history. The whole history is held in memory at once.
     */
    fun getByFolderPair(folderPair: FolderPair): Map<String, FolderPairSyncedFile> = synchronized(connection) {
        connection.prepareStatement("SELECT * FROM folder_pair_synced_files WHERE folder_pair_id = ?").use {
            it.setLong(1, folderPair.id)
            it.executeQuery().use { rows ->
                val records = mutableMapOf<String, FolderPairSyncedFile>()
                while (rows.next()) {
                    // The primary key allows one row per key, so no entry of the map is
                    // overwritten.
                    records[rows.getString("item_key")] = FolderPairSyncedFile(
                        folderPairId = folderPair.id,
                        itemKey = rows.getString("item_key"),
                        leftMd5 = rows.getString("left_md5"),
                        rightMd5 = rows.getString("right_md5"),
                        leftSha1 = rows.getString("left_sha1"),
                        rightSha1 = rows.getString("right_sha1"),
                        leftModified = rows.getLong("left_modified"),
                        rightModified = rows.getLong("right_modified"),
                        leftSize = rows.getLong("left_size"),
                        rightSize = rows.getLong("right_size")
                    )
                }
                records
            }
        }
    }

    /**
     * Stores the item as the two files are now, over any earlier record of its key (syncedFile, the
     * record the sync started from, may already be deleted), and returns the stored record.
     */
    fun update(
        syncedFile: FolderPairSyncedFile?,
        folderPair: FolderPair,
        itemKey: String,
        leftFile: ProviderFile,
        rightFile: ProviderFile,
        leftChecksumMd5: String?,
        rightChecksumMd5: String?,
        leftChecksumSha: String?,
        rightChecksumSha: String?
    ): FolderPairSyncedFile {
        // Built before taking the lock. A missing modified time is stored as 0, and checksums are
        // uppercased, so the lowercase hex "9e10" is stored as "9E10".
        val record = FolderPairSyncedFile(
            folderPairId = folderPair.id,
            itemKey = itemKey,
            leftMd5 = leftChecksumMd5?.uppercase(),
            rightMd5 = rightChecksumMd5?.uppercase(),
            leftSha1 = leftChecksumSha?.uppercase(),
            rightSha1 = rightChecksumSha?.uppercase(),
            leftModified = leftFile.modified?.time ?: 0L,
            rightModified = rightFile.modified?.time ?: 0L,
            leftSize = leftFile.size,
            rightSize = rightFile.size
        )
        synchronized(connection) {
            // The primary key makes REPLACE overwrite the row of the same pair and key instead of
            // adding a second one.
            connection.prepareStatement(
                "INSERT OR REPLACE INTO folder_pair_synced_files VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use {
                // The VALUES list names no columns, so these positions must follow the column
                // order of the CREATE TABLE above.
                it.setLong(1, record.folderPairId)
                it.setString(2, record.itemKey)
                it.setString(3, record.leftMd5)
                it.setString(4, record.rightMd5)
                it.setString(5, record.leftSha1)
                it.setString(6, record.rightSha1)
                it.setLong(7, record.leftModified)
                it.setLong(8, record.rightModified)
                it.setLong(9, record.leftSize)
                it.setLong(10, record.rightSize)
                it.executeUpdate()
            }
        }
        // The record built here is returned without reading the row back.
        return record
    }

    fun deleteByFolderPairAndKey(folderPair: FolderPair, itemKey: String) {
        // A single key goes through the same batch path.
        deleteByFolderPairAndKeys(folderPair, listOf(itemKey))
    }

    fun deleteByFolderPairAndKeys(folderPair: FolderPair, itemKeys: Collection<String>): Unit = synchronized(connection) {
        // One prepared statement is reused for every key. A key with no row deletes nothing.
        connection.prepareStatement("DELETE FROM folder_pair_synced_files WHERE folder_pair_id = ? AND item_key = ?").use {
            itemKeys.forEach { key ->
                it.setLong(1, folderPair.id)
                it.setString(2, key)
                it.addBatch()
            }
            it.executeBatch()
        }
    }
}
