package dk.ixmerex.android.providers.client.ftp

import dk.ixmerex.android.providers.Provider

/**
 * The FTP providers, named only so that the engine can keep their transfers on one thread. This
 * program has no FTP support, so nothing creates them.
 */
abstract class FtpCommonsNetClient : Provider

abstract class FtpEdtFtpjClient : Provider
