package dk.ixmerex.android.providers.file

/**
 * A child of the given folder that is not created on any provider.
 */
fun createChildFile(parentPath: ProviderFile, fileName: String, isFolder: Boolean): ProviderFile {
    return ProviderFile(fileName, parentPath.path.trimEnd('/') + "/" + fileName, isFolder)
}
