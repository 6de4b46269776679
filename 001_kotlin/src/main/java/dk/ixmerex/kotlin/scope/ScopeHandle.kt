package dk.ixmerex.kotlin.scope

class ScopeHandle internal constructor(
    private val pool: HandleScope,
    private val onClose: () -> Unit,
    private var closed: Boolean = false,
) : AutoCloseable {
    override fun close() {
        synchronized(this) {
            if (!closed) {
                closed = true
                pool.unregister(this)
            }
        }
    }

    /**
     * Runs onClose at most once: a second finish, or finish after close, throws instead.
     */
    fun finish() {
        synchronized(this) {
            checkNotClosed()
            onClose()
            close()
        }
    }

    private fun checkNotClosed() {
        check(!closed) { "Object already closed" }
    }
}
