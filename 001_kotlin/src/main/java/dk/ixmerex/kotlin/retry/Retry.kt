package dk.ixmerex.kotlin.retry

import java.util.concurrent.CancellationException

fun <T> retry(attempts: Int,
              delayMillis: Long = 1000,
              block: () -> T): T {
    for (attempt in 0..attempts) {
        try {
            return block()
        } catch (ex: CancellationException) {
            /**
             * Cancellation is rethrown immediately and [block] is _not_ retried.
             */
            throw ex
        } catch (throwable: Throwable) {
            /**
             * One of the attempts has failed. Wait before the next attempt.
             */
            if (attempt < attempts) {
                Thread.sleep(delayMillis)
            } else {
                /**
                 * We exhausted all retry attempts, let's crash immediately.
                 */
                throw throwable
            }
        }
    }

    /**
     * Only reached when attempts is negative
     */
    throw IllegalArgumentException("Should not happen")
}
