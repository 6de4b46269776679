/*
 * Forwards each log call to one shared LogSink that setSink can swap at any time. Before any sink
 * is set, every call does nothing, and the lambda passed to d is never run.
 */
package dk.ixmerex.kotlin.logging

object Logger {
    private var sink: LogSink? = null
    /**
     * Replaces any earlier sink for all later calls.
     */
    fun setSink(newSink: LogSink) {
        sink = newSink
    }

    fun info(tag: String, message: String) {
        sink?.info(tag, message)
    }

    fun debug(tag: String, message: String) {
        sink?.debug(tag, message)
    }

    /**
     * The tag comes first here but second in the sink call, so this overload and the other
     * throwable ones reorder their arguments.
     */
    fun info(tag: String, throwable: Throwable, message: String) {
        sink?.info(throwable, tag, message)
    }

    fun warn(tag: String, message: String) {
        sink?.warn(tag, message)
    }

    fun debug(tag: String, throwable: Throwable, message: String) {
        sink?.debug(throwable, tag, message)
    }

    fun error(tag: String, message: String) {
        sink?.error(tag, message)
    }

    fun warn(tag: String, throwable: Throwable, message: String) {
        sink?.warn(throwable, tag, message)
    }

    fun error(tag: String, throwable: Throwable, message: String) {
        sink?.error(throwable, tag, message)
    }

    /**
     * Writes at info level.
     */
    fun log(tag: String, message: String) {
        // Same effect as info(tag, message).
        sink?.info(tag, message)
    }

    /**
     * Writes at debug level under the caller's tag; the message is built only when a sink is set.
     */
    fun d(caller: Any, message: () -> String) {
        sink?.debug(tagFor(caller), message())
    }
}
