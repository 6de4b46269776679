/*
 * Implements Provider on the local file system through java.io.File. Every ProviderFile is a new
 * snapshot built by toProviderFile: its name, absolute path, size, modified time, read-only and
 * hidden flags as they are at that moment. Lookups turn a missing item into null, while listing,
 * creating and writing turn one into an IOException. Rename, delete and time changes report
 * failure as false. MD5 and SHA-1 checksums stream the whole file and return lowercase hex.
 */
package dk.ixmerex.android.providers.client.localstorage

import dk.ixmerex.android.providers.Provider
import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.kotlin.scope.HandleScope
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Date

/**
 * The local file system. An item's id and path are its absolute path.
 */
class LocalStorageClient : Provider {
    // There is no connection to keep open or shut down.
    override fun keepConnectionOpen() {}

    override fun shutdownConnection() {}

    /**
     * Null when nothing is at the path, and also when the kind differs, for example when a folder
     * is asked for but a file is there.
     */
    override fun getItem(id: String, isFolder: Boolean, token: HandleScope): ProviderFile? {
        return File(id).toProviderFile()?.takeIf { it.isDirectory == isFolder }
    }

    override fun getItem(parent: ProviderFile, name: String, isFolder: Boolean, token: HandleScope): ProviderFile? {
        return getItem(File(parent.path, name).path, isFolder, token)
    }

    override fun listFiles(folder: ProviderFile, onlyFolders: Boolean, token: HandleScope): List<ProviderFile> {
        // listFiles gives null when the path is not a folder or cannot be read; this turns that
        // into an IOException.
        val files = File(folder.path).listFiles() ?: throw IOException("Cannot list folder: ${folder.path}")
        // Sorted by name in case-sensitive string order. An entry removed between the listing and
        // the snapshot is dropped by mapNotNull, and the folders-only filter runs last.
        return files.sortedBy { it.name }.mapNotNull { it.toProviderFile() }.filter { !onlyFolders || it.isDirectory }
    }

    override fun createFolder(parent: ProviderFile, name: String, token: HandleScope): ProviderFile {
        // An existing folder is returned as it is.
        val folder = File(parent.path, name)
        // mkdirs returns false both when the folder already exists and when creating it fails; the
        // isDirectory check tells the two apart. Missing parents are created as well.
        if (!folder.mkdirs() && !folder.isDirectory) {
            throw IOException("Cannot create folder: ${folder.path}")
        }
        return folder.toProviderFile() ?: throw IOException("Folder not found after creating it: ${folder.path}")
    }

    override fun checkReadLimitations(file: ProviderFile): String? {
        return if (!File(file.path).canRead()) "File cannot be read" else null
    }

    /**
     * Kotlin's toByteArray encodes UTF-8, so an "é" counts as 2 bytes: a name of 128 "é" is 256
     * bytes and is refused.
     */
    override fun checkWriteLimitations(file: ProviderFile): String? {
        // The longest name that local file systems hold is 255 bytes.
        return if (file.name.toByteArray().size > 255) "File name is longer than 255 bytes" else null
    }

    override fun getFileStream(file: ProviderFile, token: HandleScope): InputStream {
        // The caller owns the stream and must close it.
        return FileInputStream(file.path)
    }

    override fun writeFile(parent: ProviderFile, name: String, input: InputStream, token: HandleScope): ProviderFile {
        val target = File(parent.path, name)
        // Files.copy does not close the input, which stays the caller's to close. The parent
        // folder must already exist.
        Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return target.toProviderFile() ?: throw IOException("File not found after writing it: ${target.path}")
    }

    override fun rename(file: ProviderFile, newName: String, token: HandleScope): Boolean {
        val source = File(file.path)
        // Keeps the file in the same folder. A failure returns false rather than throwing.
        return source.renameTo(File(source.parentFile, newName))
    }

    override fun deleteFile(file: ProviderFile, token: HandleScope): Boolean {
        // Also deletes a folder's contents. It returns false if any part could not be deleted,
        // which may happen after some parts are already gone.
        return File(file.path).deleteRecursively()
    }

    override fun setModifiedTime(file: ProviderFile, time: Long, token: HandleScope): Boolean {
        // time is in epoch milliseconds, the same unit as modified.time.
        return File(file.path).setLastModified(time)
    }

    fun getFileChecksumMD5(file: ProviderFile): String = checksum(file, "MD5")

    fun getFileChecksumSHA1(file: ProviderFile): String = checksum(file, "SHA-1")

    private fun checksum(file: ProviderFile, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        FileInputStream(file.path).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // A negative count marks the end of the stream; the count of bytes read can be
                // less than the buffer size.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits. A Byte of -1 formats as "ff", since the
        // formatter treats it as unsigned.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun File.toProviderFile(): ProviderFile? {
        // Callers turn this null into their own null result or IOException.
        if (!exists()) return null
        return ProviderFile(name, absolutePath, isDirectory).also {
            // Folders report size 0, whatever length the file system gives them.
            it.size = if (isDirectory) 0 else length()
            it.modified = Date(lastModified())
            // Read-only means this process cannot write it now.
            it.isReadOnly = !canWrite()
            it.isHidden = isHidden
        }
    }
}
