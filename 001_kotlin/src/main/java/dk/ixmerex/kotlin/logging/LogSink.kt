/*
 * Defines the backend contract that Logger forwards to: four levels, each with a plain
 * tag-and-message form.
 */
package dk.ixmerex.kotlin.logging

interface LogSink {
    fun info(tag: String, message: String)
    fun debug(tag: String, message: String)
    /**
     * Throwable overloads take the throwable first.
     */
    fun info(throwable: Throwable, tag: String, message: String)
    fun warn(tag: String, message: String)
    fun debug(throwable: Throwable, tag: String, message: String)
    fun error(tag: String, message: String)
    fun warn(throwable: Throwable, tag: String, message: String)
    fun error(throwable: Throwable, tag: String, message: String)
}
