package dk.ixmerex.kotlin.util

import java.io.File

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

fun isSandboxed(): Boolean {
    return false
}

fun appDataDir(name: String): File {
    return when (hostOs) {
        OS.Windows -> File(System.getProperty("user.home"), "AppData/Local/$name")
        // Linux uses a hidden lowercase folder, e.g. "App" gives ~/.app.
        OS.Linux -> File(System.getProperty("user.home"), ".${name.lowercase()}")
        OS.MacOS -> File(System.getProperty("user.home"), "Library/Application Support/$name")
        else -> File(System.getProperty("user.home"), name.lowercase())
    }
}

fun File.toPackageLocalAppData() : File {
    // Only Windows paths are remapped; other hosts get the file back unchanged.
    if(hostOs != OS.Windows) return this

    // Get current user's AppData\Local directory
    val localAppDataPath = File(System.getProperty("user.home"), "AppData/Local/").absolutePath
    // Check if there is a different PACKAGE_LOCALAPPDATA
    val packageLocalAppDataPath = System.getenv("PACKAGE_LOCALAPPDATA")

    // An unset or empty PACKAGE_LOCALAPPDATA keeps the file; otherwise only paths under the user's
    // AppData/Local are moved onto it.
    return if (packageLocalAppDataPath?.isNotEmpty() == true) {
        // Convert windows file path on current user based on existence of PACKAGE_LOCALAPPDATA env.
        if (this.absolutePath.startsWith(localAppDataPath)) File(
            this.absolutePath.replace(
                localAppDataPath,
                packageLocalAppDataPath
            )
        ) else this
    } else {
        this
    }
}
