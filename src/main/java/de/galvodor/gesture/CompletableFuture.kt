/*
 * Settable future: the first complete, completeExceptionally or cancel call stores its outcome in
 * a one-slot queue and runs or cancels a wrapped FutureTask, whose get() then returns the value or
 * throws. Later calls find the slot full and return false.
 */
package de.galvodor.gesture

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class CompletableFuture<V> : Future<V> {
    private sealed class Result<out V> {
        class Ok<V>(val value: V) : Result<V>()
        class Error(val e: Throwable) : Result<Nothing>()
        object Cancel : Result<Nothing>()
    }

    private val completion = LinkedBlockingQueue<Result<V>>(1)

    private val result = FutureTask(object : Callable<V> {
        // Runs only after an outcome was queued, so peek() is non-null; an Error reaches get()
        // wrapped in ExecutionException.
        override fun call() = when (val it = completion.peek()!!) {
            Result.Cancel -> throw CancellationException()
            is Result.Error -> throw it.e
            is Result.Ok -> it.value
        }
    })

    fun completeExceptionally(ex: Throwable) = completion.offer(Result.Error(ex)).also {
        if (it) result.run()
    }

    fun complete(value: V) = completion.offer(Result.Ok(value)).also {
        if (it) result.run()
    }

    override fun cancel(mayInterruptIfRunning: Boolean) = completion.offer(Result.Cancel).also {
        if (it) result.cancel(mayInterruptIfRunning)
    }

    override fun isDone(): Boolean = completion.isNotEmpty()

    override fun get(): V = result.get()

    @Throws(TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): V = result.get(timeout, unit)

    override fun isCancelled(): Boolean = completion.peek() == Result.Cancel

}
