/*
 * Runs main end to end twice on a temporary pair that has its own database. The first run copies
 * each side's files across and leaves out the filtered .tmp file. The second run shows that, with
 * deletion sync on, the recorded history turns a file removed on the right into a deletion on the
 * left.
 */
package dk.ixmerex.foldersync.tasks

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileSyncTaskTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `main syncs a pair from its settings, and the next run carries a deletion`() {
        val left = File(dir, "left").apply { mkdirs() }
        val right = File(dir, "right").apply { mkdirs() }
        File(left, "docs").mkdirs()
        File(left, "docs/a.txt").writeText("a")
        File(right, "b.txt").writeText("b")
        File(left, "skip.tmp").writeText("x")
        val settings = File(dir, "pair.properties")
        settings.writeText(
            """
            leftFolder=${left.path}
            rightFolder=${right.path}
            database=${File(dir, "sync.db").path}
            syncDeletionEnabled=true
            filter.1=exclude,FileType,tmp
            """.trimIndent()
        )

        // main returns here, because exitProcess is reached only when the sync fails or cannot
        // start, and that would end the test JVM.
        main(arrayOf(settings.path))
        assertEquals("a", File(right, "docs/a.txt").readText())
        assertEquals("b", File(left, "b.txt").readText())
        assertFalse(File(right, "skip.tmp").exists())

        File(right, "docs/a.txt").delete()
        main(arrayOf(settings.path))
        assertFalse(File(left, "docs/a.txt").exists())
        assertEquals("b", File(right, "b.txt").readText())
    }
}
