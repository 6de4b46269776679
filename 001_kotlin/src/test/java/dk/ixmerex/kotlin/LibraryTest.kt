/*
 * Tests the library helpers: logging through a replaceable sink and the tags it derives,
 * percentage and ratio, the XOR cipher round trip, retry, the HandleScope lifecycle and a
 * finish/close race, the host folder helpers, parallelMap and the string helpers. The sink is set
 * on Logger itself rather than on an instance. Each test asserts only results and exceptions, so
 * each expected value below documents the contract of the helper it calls.
 */
package dk.ixmerex.kotlin

import dk.ixmerex.kotlin.logging.LogSink
import dk.ixmerex.kotlin.logging.Logger
import dk.ixmerex.kotlin.logging.tag
import dk.ixmerex.kotlin.logging.tagFor
import dk.ixmerex.kotlin.math.XorCipher
import dk.ixmerex.kotlin.math.percentage
import dk.ixmerex.kotlin.math.ratio
import dk.ixmerex.kotlin.retry.retry
import dk.ixmerex.kotlin.scope.HandleScope
import dk.ixmerex.kotlin.util.appDataDir
import dk.ixmerex.kotlin.util.ensureTrailingSlash
import dk.ixmerex.kotlin.util.isDigitsOnly
import dk.ixmerex.kotlin.util.isLetterDigitOrDash
import dk.ixmerex.kotlin.util.isSandboxed
import dk.ixmerex.kotlin.util.parallelMap
import dk.ixmerex.kotlin.util.parseQuery
import dk.ixmerex.kotlin.util.toPackageLocalAppData
import java.io.File
import java.time.Duration
import java.util.concurrent.CancellationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.concurrent.thread

class LibraryTest {
    /**
     * Its name is longer than a tag may be. Its first 23 characters, "AVeryLongClassNameThatG",
     * are the tag expected below.
     */
    class AVeryLongClassNameThatGoesOnAndOn

    @Test
    fun `logger hands every level to the sink, with the throwable where given`() {
        // Filled in call order, so the expected list also fixes which sink method each Logger call
        // reaches.
        val lines = mutableListOf<String>()
        // The sink is installed on Logger, not on an instance, so it stays in place for later
        // logging in this process.
        Logger.setSink(object : LogSink {
            override fun info(tag: String, message: String) { lines += "I $tag $message" }
            override fun debug(tag: String, message: String) { lines += "D $tag $message" }
            override fun info(throwable: Throwable, tag: String, message: String) { lines += "I $tag $message ${throwable.message}" }
            override fun warn(tag: String, message: String) { lines += "W $tag $message" }
            override fun debug(throwable: Throwable, tag: String, message: String) { lines += "D $tag $message ${throwable.message}" }
            override fun error(tag: String, message: String) { lines += "E $tag $message" }
            override fun warn(throwable: Throwable, tag: String, message: String) { lines += "W $tag $message ${throwable.message}" }
            override fun error(throwable: Throwable, tag: String, message: String) { lines += "E $tag $message ${throwable.message}" }
        })
        val ex = IllegalStateException("x")
        Logger.info("t", "a"); Logger.info("t", ex, "b"); Logger.debug("t", "c"); Logger.debug("t", ex, "d")
        Logger.warn("t", "e"); Logger.warn("t", ex, "f"); Logger.error("t", "g"); Logger.error("t", ex, "h")
        // The expected list shows log going to the sink's info and d(this) going to debug, tagged
        // with this object's class name, "LibraryTest".
        Logger.log("t", "i"); Logger.d(this) { "j" }
        assertEquals(
            listOf("I t a", "I t b x", "D t c", "D t d x", "W t e", "W t f x", "E t g", "E t h x", "I t i", "D LibraryTest j"),
            lines
        )
        // The 23-character cut applies to the class name.
        assertEquals("AVeryLongClassNameThatG", tagFor(AVeryLongClassNameThatGoesOnAndOn()))
        // Called with no argument, tag is expected to give the calling class's name.
        assertEquals("LibraryTest", tag())
    }

    @Test
    fun `percentage rounds to the nearest whole number and ratio divides`() {
        // 97 of 1000 is 9.7 %, which rounds to 10.
        assertEquals(10, percentage(97, 1000))
        assertEquals(0, percentage(0, 10))
        // A zero total gives 0 instead of a division error.
        assertEquals(0, percentage(5, 0))
        assertEquals(0.25f, ratio(1, 4))
        // A zero divisor gives 0f.
        assertEquals(0f, ratio(1, 0))
    }

    @Test
    fun `xor cipher gives back non-ASCII text with a short key`() {
        // Non-ASCII characters with a three-character key, so the key has to repeat across the
        // text and multi-byte characters must survive the round trip.
        val text = "Blåbærgrød — ünïcode ✓"
        val encrypted = XorCipher.encrypt(text, "k3y")
        // Shows that the output is not the plain text.
        assertFalse(encrypted.contains("Blå"))
        assertEquals(text, XorCipher.decrypt(encrypted, "k3y"))
    }

    @Test
    fun `retry returns after failures, rethrows cancellation at once and the last failure at the end`() {
        var calls = 0
        // With attempts = 2 the block may run three times: calls 1 and 2 fail, call 3 returns
        // "ok". Attempts therefore counts the retries after the first call.
        assertEquals("ok", retry(attempts = 2, delayMillis = 1) { if (++calls < 3) error("fail $calls") else "ok" })
        calls = 0
        // Cancellation is rethrown at once, without a retry; calls stays at 1.
        assertThrows<CancellationException> { retry(attempts = 5, delayMillis = 1) { calls++; throw CancellationException() } }
        assertEquals(1, calls)
        calls = 0
        // All three calls fail, and the message "fail 3" shows that the last failure is the one
        // rethrown, not the first.
        val last = assertThrows<IllegalStateException> { retry(attempts = 2, delayMillis = 1) { error("fail ${++calls}") } }
        assertEquals("fail 3", last.message)
    }

    @Test
    fun `handle scope runs callbacks once on cancel and none on close`() {
        val scope = HandleScope.create()
        var runs = 0
        scope.register { runs++ }
        scope.register { runs++ }
        // Does not throw while the scope is still running.
        scope.throwIfCancelled()
        scope.cancel()
        // A second cancel must not run the callbacks again, so runs stays at 2.
        scope.cancel()
        assertEquals(2, runs)
        assertTrue(scope.isCancelled())
        assertThrows<CancellationException> { scope.throwIfCancelled() }
        // Registering on a cancelled scope runs the callback at once (runs becomes 3), and the
        // returned handle refuses finish.
        val late = scope.register { runs++ }
        assertEquals(3, runs)
        assertThrows<IllegalStateException> { late.finish() }

        val closing = HandleScope.create()
        closing.register { runs++ }
        // Close drops the callbacks without running them, so runs stays at 3. After that, every
        // state call throws IllegalStateException.
        closing.close()
        assertEquals(3, runs)
        assertThrows<IllegalStateException> { closing.cancel() }
        assertThrows<IllegalStateException> { closing.isCancelled() }
        assertThrows<IllegalStateException> { closing.throwIfCancelled() }
    }

    @Test
    fun `a handle finishing while another thread closes its scope does not deadlock`() {
        val scope = HandleScope.create()
        lateinit var closer: Thread
        // The test needs finish to run this callback, since that is the only place closer is set.
        // The callback starts a thread that closes the scope and waits until that thread is
        // blocked or done, so close is pending while finish is still inside the callback.
        val handle = scope.register {
            // A daemon thread, so a stuck closer does not keep the JVM alive.
            closer = thread(isDaemon = true) { scope.close() }
            while (closer.isAlive && closer.state != Thread.State.BLOCKED) Thread.sleep(1)
        }
        // A deadlock between finish and close fails the test after 5 seconds instead of hanging
        // it.
        assertTimeoutPreemptively(Duration.ofSeconds(5)) {
            handle.finish()
            closer.join()
        }
    }

    @Test
    fun `app folders on this host`() {
        val home = System.getProperty("user.home")
        // Expected on this host: the app name lowercased and prefixed with a dot, under the user's
        // home folder.
        assertEquals(File(home, ".myapp"), appDataDir("MyApp"))
        val file = File(home, "AppData/Local/x")
        // The path is expected to come back unchanged here.
        assertEquals(file, file.toPackageLocalAppData())
        assertFalse(isSandboxed())
    }

    @Test
    fun `parallel map maps every element`() {
        // The results are sorted before comparing, so the test does not assume the output keeps
        // the input order.
        assertEquals((1..200).map { it * 2 }, (1..200).parallelMap(threads = 4) { it * 2 }.sorted())
        // 7 and 14 both fail; the test expects the exception thrown for 7.
        val failure = assertThrows<IllegalStateException> { (1..20).parallelMap(threads = 4) { if (it % 7 == 0) error("no $it") else it } }
        assertEquals("no 7", failure.message)
    }

    @Test
    fun `string helpers`() {
        assertTrue("0123".isDigitsOnly())
        assertFalse("12a".isDigitsOnly())
        assertTrue("a-B9".isLetterDigitOrDash())
        assertFalse("a_b".isLetterDigitOrDash())
        // "%20" is decoded to a space.
        assertEquals(mapOf("a" to "1", "b" to "x y"), "a=1&b=x%20y".parseQuery())
        // A trailing "&" adds no empty key.
        assertEquals(mapOf("a" to "1"), "a=1&".parseQuery())
        // A key with no "=" maps to "", and the empty pair between "&&" is skipped.
        assertEquals(mapOf("a" to "1", "flag" to "", "b" to "2"), "a=1&flag&&b=2".parseQuery())
        assertEquals("a/", "a".ensureTrailingSlash())
        // A slash is added only when it is missing.
        assertEquals("a/", "a/".ensureTrailingSlash())
    }
}
