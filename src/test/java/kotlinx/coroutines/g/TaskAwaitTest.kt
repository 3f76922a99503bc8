/*
 * Tests the await extension on play-services tasks, resolved in this package, against each way a
 * task can end: success, failure and cancellation. Each test runs in runBlocking so await can
 * suspend. Finished tasks come from the Tasks factory methods, and an unfinished one comes from a
 * TaskCompletionSource whose result is set after await was called.
 */
package kotlinx.coroutines.g

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class TaskAwaitTest {

    @Test
    fun awaitReturnsTheResultOfACompletedOrLaterCompletedTask() = runBlocking {
        assertEquals("done", Tasks.forResult("done").await())
        val source = TaskCompletionSource<Int>()
        val pending = async { source.task.await() }
        source.setResult(7)
        assertEquals(7, pending.await())
    }

    @Test
    fun awaitThrowsTheFailureOfAFailedTask() = runBlocking {
        val failure = IllegalStateException("no network")
        try {
            Tasks.forException<String>(failure).await()
            // Reached only if await returned normally, which fails the test.
            fail()
        } catch (e: IllegalStateException) {
            // assertSame requires the very exception the task failed with, not a wrapper or a
            // copy.
            assertSame(failure, e)
        }
    }

    /**
     * Passes only if await throws CancellationException; on the JVM the coroutines
     * CancellationException is an alias of this java.util.concurrent class.
     */
    @Test(expected = CancellationException::class)
    fun awaitOnACancelledTaskThrowsCancellation() = runBlocking<Unit> {
        Tasks.forCanceled<String>().await()
    }
}
