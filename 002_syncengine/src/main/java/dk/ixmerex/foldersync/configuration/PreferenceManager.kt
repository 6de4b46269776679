package dk.ixmerex.foldersync.configuration

/**
 * The program's preferences, as the start reads them from the settings file.
 */
class PreferenceManager(
    val syncTransferThreadCount: Int,
    private val loggingEnabled: Boolean,
    private val msToIgnore: Long,
) {
    fun getLoggingEnabled(): Boolean = loggingEnabled

    /**
     * How far apart two modified times may be and still count as the same, in milliseconds.
     */
    fun getMsToIgnoreSetting(): Long = msToIgnore
}
