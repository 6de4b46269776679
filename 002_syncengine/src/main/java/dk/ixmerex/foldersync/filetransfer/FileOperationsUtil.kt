package dk.ixmerex.foldersync.filetransfer

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.client.localstorage.LocalStorageClient
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.foldersync.enums.SyncLogType
import dk.ixmerex.kotlin.retry.retry
import dk.ixmerex.kotlin.scope.HandleScope
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

enum class ExistingFileOperation { Rename, Overwrite }

/**
 * Progress of one file: bytes so far and in all, speed in bytes a second, elapsed milliseconds.
 */
data class FileTransferProgressInfo(val bytesDone: Long, val bytesTotal: Long, val speed: Long, val elapsed: Long)

/**
 * The target as its provider reports it after the copy; errorType and errorItemName tell of a
 * step after the copy that failed, such as setting the modified time.
 */
data class FileTransferResult(
    val toFile: ProviderFile,
    val bytesRead: Long,
    val bytesWritten: Long,
    val errorType: SyncLogType? = null,
    val errorItemName: String? = null,
)

/**
 * File operations through the providers, each tried again retries times before it fails, and
 * stopped by a cancelled token.
 */
object FileOperationsUtil {
    /**
     * SHA-1 is computed beside MD5 when a side is not on this machine, as a remote side may report
     * only SHA-1.
     */
    fun shouldUseSha1Checksum(leftProvider: Provider, rightProvider: Provider): Boolean {
        return leftProvider !is LocalStorageClient || rightProvider !is LocalStorageClient
    }

    /**
     * Both sides on the local file system can move a file rather than copy it.
     */
    fun canMoveFile(fromProvider: Provider, toProvider: Provider): Boolean {
        return fromProvider is LocalStorageClient && toProvider is LocalStorageClient
    }

    fun deleteFile(token: HandleScope, provider: Provider, file: ProviderFile, retries: Int) {
        retry(retries) {
            token.throwIfCancelled()
            if (!provider.deleteFile(file, token)) throw IOException("Cannot delete: ${file.path}")
        }
    }

    fun createFolder(token: HandleScope, provider: Provider, parent: ProviderFile, name: String, retries: Int): ProviderFile {
        return retry(retries) {
            token.throwIfCancelled()
            provider.createFolder(parent, name, token)
        }
    }

    /**
     * Copies fromFile into targetParent under targetName, streaming it from one provider to the
     * other (canMove, sameAccount, tempFolder and progress serve providers that move, copy on the
     * server or stage through a temporary file; the providers here all stream). targetFile, when
     * known, is the file already there: Rename keeps it under a free name "name (n).ext", Overwrite
     * replaces it.
     */
    fun transferFile(
        token: HandleScope,
        tempFolder: File,
        itemKey: String,
        fromProvider: Provider,
        toProvider: Provider,
        preserveTimestamps: Boolean,
        canMove: Boolean,
        sameAccount: Boolean,
        fromFile: ProviderFile,
        targetParent: ProviderFile,
        targetFile: ProviderFile?,
        targetName: String,
        existingFileAction: ExistingFileOperation,
        progress: FileTransferProgressInfo?,
        retries: Int,
        progressUpdated: (FileTransferProgressInfo) -> Unit,
        lastFileUpdated: () -> Unit
    ): FileTransferResult {
        lastFileUpdated()
        return retry(retries) {
            token.throwIfCancelled()
            val existing = targetFile?.let { toProvider.getItem(targetParent, it.name, false, token) }
            if (existing != null && existingFileAction == ExistingFileOperation.Rename) {
                renameExisting(token, toProvider, targetParent, existing)
            }
            val started = System.currentTimeMillis()
            var bytesRead = 0L
            val written = fromProvider.getFileStream(fromFile, token).use { input ->
                val counting = object : FilterInputStream(input) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        token.throwIfCancelled()
                        val read = super.read(b, off, len)
                        if (read > 0) {
                            bytesRead += read
                            val elapsed = System.currentTimeMillis() - started
                            progressUpdated(FileTransferProgressInfo(bytesRead, fromFile.size, bytesRead * 1000 / elapsed.coerceAtLeast(1), elapsed))
                        }
                        return read
                    }
                }
                toProvider.writeFile(targetParent, targetName, counting, token)
            }
            var errorType: SyncLogType? = null
            val modified = fromFile.modified
            if (preserveTimestamps && modified != null) {
                if (!toProvider.setModifiedTime(written, modified.time, token)) {
                    errorType = SyncLogType.SetModifiedTimeError
                }
            }
            val toFile = toProvider.getItem(targetParent, targetName, false, token)
                ?: throw IOException("File not found after transfer: $targetName")
            FileTransferResult(
                toFile = toFile,
                bytesRead = bytesRead,
                bytesWritten = toFile.size,
                errorType = errorType,
                errorItemName = if (errorType != null) itemKey else null
            )
        }
    }

    private fun renameExisting(token: HandleScope, provider: Provider, parent: ProviderFile, existing: ProviderFile) {
        val base = existing.name.substringBeforeLast('.')
        val extension = existing.name.removePrefix(base)
        var number = 1
        while (provider.getItem(parent, "$base ($number)$extension", false, token) != null) number++
        if (!provider.rename(existing, "$base ($number)$extension", token)) {
            throw IOException("Cannot rename existing file: ${existing.path}")
        }
    }
}
