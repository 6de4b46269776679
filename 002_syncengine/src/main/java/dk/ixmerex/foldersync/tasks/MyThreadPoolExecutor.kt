package dk.ixmerex.foldersync.tasks

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One thread, so the tasks run one at a time in the order they were submitted.
 */
class MyThreadPoolExecutor(
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>
) : ThreadPoolExecutor(1, 1, keepAliveTime, unit, workQueue)
