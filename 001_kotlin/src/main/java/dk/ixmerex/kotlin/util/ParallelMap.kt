package dk.ixmerex.kotlin.util

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

fun <T, R> Iterable<T>.parallelMap(
    threads: Int = (Runtime.getRuntime().availableProcessors() - 2).coerceAtLeast(1),
    service : ExecutorService = Executors.newFixedThreadPool(threads),
    action: (T) -> R
): List<R> {

    // Pool threads add concurrently, hence the synchronized list; results follow completion order,
    // not input order.
    val list = Collections.synchronizedList(ArrayList<R>(if (this is Collection<*>) this.size else 10))
    for (element in this) {
        service.submit { list.addMappedResult(action, element) }
    }
    // Lets queued tasks finish, then waits at most six hours.
    service.shutdown()
    service.awaitTermination(6, TimeUnit.HOURS)
    return ArrayList(list)
}

private fun <T, R> MutableList<R>.addMappedResult(action: (T) -> R, element: T) {
    add(action(element))
}
