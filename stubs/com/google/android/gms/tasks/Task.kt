/*
 * Stand-in for Play services' Task (its AAR is not served), as far as the served
 * kotlinx-coroutines-play-services await() needs it: a result or failure that completes once and
 * tells its listeners.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

open class Task<T> {
    private val listeners = mutableListOf<Pair<Executor, OnCompleteListener<T>>>()
    private var value: T? = null
    private var failure: Exception? = null
    private var complete = false

    open val isComplete: Boolean get() = synchronized(this) { complete }
    open val isCanceled: Boolean get() = false
    open val isSuccessful: Boolean get() = isComplete && exception == null
    open val exception: Exception? get() = synchronized(this) { failure }
    open val result: T
        @Suppress("UNCHECKED_CAST")
        get() = exception?.let { throw IllegalStateException(it) } ?: value as T

    fun setResult(result: T) = finish(result, null)
    fun setException(error: Exception) = finish(null, error)

    private fun finish(result: T?, error: Exception?) {
        val waiting = synchronized(this) {
            check(!complete) { "Task is already complete" }
            value = result
            failure = error
            complete = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { (executor, listener) -> executor.execute { listener.onComplete(this) } }
    }

    open fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        val now = synchronized(this) { if (!complete) listeners += executor to listener; complete }
        if (now) executor.execute { listener.onComplete(this) }
        return this
    }

    companion object {
        /** Runs [work] on its own thread; the task completes with its result or its failure. */
        fun <T> run(work: () -> T): Task<T> = Task<T>().also { task ->
            Thread {
                try {
                    task.setResult(work())
                } catch (e: Exception) {
                    task.setException(e)
                }
            }.start()
        }
    }
}
