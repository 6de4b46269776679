/*
 * Tracks cleanup callbacks that are registered as ScopeHandle objects and runs them when the scope
 * is cancelled. Cancelling calls finish on each live handle, which runs its callback and then
 * unregisters it. Closing closes every handle without running any callbacks. Every state change
 * happens under the scope's own monitor, which is also the lock the handles take.
 */
package dk.ixmerex.kotlin.scope

import java.util.concurrent.CancellationException

class HandleScope : AutoCloseable {
    private var closed = false
    private val handles = mutableListOf<ScopeHandle>()
    private var cancelled = false

    companion object {
        fun create() = HandleScope()
    }

    override fun close() {
        synchronized(this) {
            if (!closed) {
                // Iterate a copy, since closing a handle unregisters it from the list
                ArrayList(handles).forEach { handle -> handle.close() }
                handles.clear()
                closed = true
            }
        }
    }

    fun cancel() {
        synchronized(this) {
            // After close, cancel, isCancelled and throwIfCancelled all throw
            // IllegalStateException.
            checkNotClosed()
            if (!cancelled) {
                cancelled = true
                finishAll(handles)
            }
        }
    }

    fun isCancelled(): Boolean {
        synchronized(this) {
            checkNotClosed()
        }
        return cancelled
    }

    fun throwIfCancelled() {
        synchronized(this) {
            checkNotClosed()
            if (cancelled) throw CancellationException("Cancelled")
        }
    }

    fun register(onClose: () -> Unit): ScopeHandle {
        val handle = ScopeHandle(this, onClose)
        synchronized(this) {
            if (cancelled) {
                // Registering on a scope that is already cancelled runs the callback at once, and
                // the handle is never added to the list.
                handle.finish()
            } else {
                handles += handle
            }
        }
        return handle
    }

    fun unregister(handle: ScopeHandle) {
        synchronized(this) {
            handles -= handle
        }
    }

    private fun checkNotClosed() {
        check(!closed) { "Object already closed" }
    }

    private fun finishAll(handles: List<ScopeHandle>) {
        // Iterate a copy, since finishing a handle unregisters it from the list
        handles.toMutableList().forEach { handle -> handle.finish() }
    }
}
