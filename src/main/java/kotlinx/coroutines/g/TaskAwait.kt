/*
 * Lets a coroutine wait for a Play services Task: it returns the task's result, rethrows the
 * task's failure, or cancels when the task is cancelled. A task that has already finished is
 * handled without suspending. Otherwise a completion listener, run inline through DirectExecutor,
 * resumes the coroutine.
 */
package kotlinx.coroutines.g

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T = awaitImpl(null)

private suspend fun <T> Task<T>.awaitImpl(cancellationTokenSource: CancellationTokenSource? = null): T {
    if (isComplete) {
        val e = exception
        return if (e == null) {
            @Suppress("UNCHECKED_CAST")
            if (isCanceled) throw CancellationException("Task $this was cancelled normally.")
            else result as T
        } else {
            throw e
        }
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(DirectExecutor, {
            val e = it.exception
            if (e == null) {
                // A cancelled task with no exception cancels the coroutine rather than resuming
                // it.
                if (it.isCanceled) cont.cancel() else cont.resume(it.result)
            } else {
                cont.resumeWithException(e)
            }
        })

        // The token source is cancelled with the coroutine only when one is passed, and await
        // always passes null.
        if (cancellationTokenSource != null) cont.invokeOnCancellation {
            cancellationTokenSource.cancel()
        }
    }
}
