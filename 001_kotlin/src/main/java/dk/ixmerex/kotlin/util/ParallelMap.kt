/*
 * Runs action on every element through the executor, with worker threads adding results to one
 * synchronized list, so results come back in completion order rather than input order; the
 * executor is shut down, awaited, then each future is checked.
 */
package dk.ixmerex.kotlin.util

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

fun <T, R> Iterable<T>.parallelMap(
    threads: Int = (Runtime.getRuntime().availableProcessors() - 2).coerceAtLeast(1),
    service : ExecutorService = Executors.newFixedThreadPool(threads),
    action: (T) -> R
): List<R> {

    // Synchronized because tasks add from many threads at once.
    val list = Collections.synchronizedList(ArrayList<R>(if (this is Collection<*>) this.size else 10))
    val futures = ArrayList<Future<*>>()
    for (element in this) {
        futures += service.submit { list.addMappedResult(action, element) }
    }
    // A caller-supplied service also ends up shut down.
    service.shutdown()
    service.awaitTermination(6, TimeUnit.HOURS)
    // When the action threw, its exception is thrown here: the one of the earliest such element.
    futures.forEach { future ->
        try {
            future.get()
        } catch (ex: ExecutionException) {
            // Unwraps the failure so the caller sees the action's own exception.
            throw ex.cause ?: ex
        }
    }
    return ArrayList(list)
}

private fun <T, R> MutableList<R>.addMappedResult(action: (T) -> R, element: T) {
    add(action(element))
}
