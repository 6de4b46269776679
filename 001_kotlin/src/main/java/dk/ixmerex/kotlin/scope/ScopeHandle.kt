package dk.ixmerex.kotlin.scope

class ScopeHandle internal constructor(
    private val scope: HandleScope,
    private val onClose: () -> Unit,
    private var closed: Boolean = false,
) : AutoCloseable {
    override fun close() {
        // The scope's lock, not the handle's own, so that a handle and its scope never wait on each other.
        synchronized(scope) {
            if (!closed) {
                closed = true
                scope.unregister(this)
            }
        }
    }

    /**
     * Runs onClose at most once: a second finish, or finish after close, throws instead.
     */
    fun finish() {
        synchronized(scope) {
            checkNotClosed()
            onClose()
            close()
        }
    }

    private fun checkNotClosed() {
        check(!closed) { "Object already closed" }
    }
}
