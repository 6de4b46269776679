package dk.ixmerex.foldersync.sync.observer

import java.util.concurrent.atomic.AtomicLong

/**
 * The sync's counts. Each counter's value is what the analysed tree plans; increment and add count
 * what is done, and decrement takes out of the plan an item that failed.
 */
class FileSyncProgress {
    var conflicts = 0
    val createdFolders = Counter()
    val deletedFolders = Counter()
    val deletedFiles = Counter()
    val transferredFiles = Counter()
    val transferredBytes = Counter()
    val processedItems = Counter()
    val processedFiles = Counter()

    class Counter {
        private val planned = AtomicLong()
        private val completed = AtomicLong()

        var value: Long
            get() = planned.get()
            set(value) = planned.set(value)

        val done: Long
            get() = completed.get()

        fun increment() {
            completed.incrementAndGet()
        }

        fun decrement() {
            planned.decrementAndGet()
        }

        fun add(amount: Long) {
            completed.addAndGet(amount)
        }

        override fun toString() = "$done/$value"
    }

    override fun toString(): String {
        return "transferred files $transferredFiles ($transferredBytes bytes), created folders $createdFolders, " +
            "deleted files $deletedFiles, deleted folders $deletedFolders, conflicts $conflicts, " +
            "processed files $processedFiles, processed items $processedItems"
    }
}
