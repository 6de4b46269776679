/*
 * Records each sync run as a row in sync_logs and the run's entries as rows in sync_log_items that
 * point back to it. Both tables are created when the repo is built. Each insert locks the
 * connection object, the same lock the synced-files repo uses.
 */
package dk.ixmerex.foldersync.database.repo.v2

import dk.ixmerex.foldersync.database.model.v2.FolderPair
import dk.ixmerex.foldersync.database.model.v2.SyncLog
import dk.ixmerex.foldersync.database.model.v2.SyncLogItem
import java.sql.Connection

/**
 * The sync logs and their items, in the SQLite database on the connection. Calls from several
 * threads take turns on the connection.
 */
class SyncLogsRepo(private val connection: Connection) {
    init {
        connection.createStatement().use {
            it.executeUpdate(
                "CREATE TABLE IF NOT EXISTS sync_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "folder_pair_id INTEGER NOT NULL, created INTEGER NOT NULL)"
            )
            it.executeUpdate(
                "CREATE TABLE IF NOT EXISTS sync_log_items (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "sync_log_id INTEGER REFERENCES sync_logs(id), type TEXT NOT NULL, source TEXT NOT NULL, " +
                    "item TEXT, log_size_from INTEGER NOT NULL, log_size_to INTEGER NOT NULL, message TEXT)"
            )
        }
    }

    fun createSyncLog(folderPair: FolderPair): SyncLog = synchronized(connection) {
        // The run's time is taken when it is inserted, in epoch milliseconds.
        val created = System.currentTimeMillis()
        connection.prepareStatement("INSERT INTO sync_logs (folder_pair_id, created) VALUES (?, ?)").use {
            it.setLong(1, folderPair.id)
            it.setLong(2, created)
            it.executeUpdate()
            // The generated key is the AUTOINCREMENT id; items refer to the run by it.
            it.generatedKeys.use { keys -> keys.next(); SyncLog(keys.getLong(1), folderPair.id, created) }
        }
    }

    fun createSyncLogItem(item: SyncLogItem): Unit = synchronized(connection) {
        connection.prepareStatement(
            "INSERT INTO sync_log_items (sync_log_id, type, source, item, log_size_from, log_size_to, message) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)"
        ).use {
            // setObject stores SQL NULL when the item has no log, instead of 0.
            it.setObject(1, item.syncLog?.id)
            // Enums are stored by name, so renaming a constant changes the text that is written
            // from then on.
            it.setString(2, item.type.name)
            it.setString(3, item.source.name)
            it.setString(4, item.item)
            it.setLong(5, item.logSizeFrom)
            it.setLong(6, item.logSizeTo)
            it.setString(7, item.message)
            it.executeUpdate()
        }
    }
}
