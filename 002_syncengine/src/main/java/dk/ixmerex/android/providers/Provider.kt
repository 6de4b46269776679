package dk.ixmerex.android.providers

import dk.ixmerex.android.providers.file.ProviderFile
import dk.ixmerex.kotlin.scope.HandleScope
import java.io.InputStream

/**
 * A storage that the sync reads and writes. Lookups return null for an item that is not there; the
 * other calls throw when they fail, or return false where they answer with a Boolean.
 */
interface Provider {
    fun keepConnectionOpen()
    fun shutdownConnection()
    fun getItem(id: String, isFolder: Boolean, token: HandleScope): ProviderFile?
    fun getItem(parent: ProviderFile, name: String, isFolder: Boolean, token: HandleScope): ProviderFile?
    fun listFiles(folder: ProviderFile, onlyFolders: Boolean, token: HandleScope): List<ProviderFile>
    fun createFolder(parent: ProviderFile, name: String, token: HandleScope): ProviderFile

    /**
     * The reason this provider cannot read the file, or null.
     */
    fun checkReadLimitations(file: ProviderFile): String?

    /**
     * The reason this provider cannot hold a copy of the file, or null.
     */
    fun checkWriteLimitations(file: ProviderFile): String?

    fun getFileStream(file: ProviderFile, token: HandleScope): InputStream

    /**
     * Writes the stream to parent/name, replacing a file of that name, and returns the new file.
     */
    fun writeFile(parent: ProviderFile, name: String, input: InputStream, token: HandleScope): ProviderFile
    fun rename(file: ProviderFile, newName: String, token: HandleScope): Boolean
    fun deleteFile(file: ProviderFile, token: HandleScope): Boolean
    fun setModifiedTime(file: ProviderFile, time: Long, token: HandleScope): Boolean
}
