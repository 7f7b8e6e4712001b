// Stand-in for Play services' Task, because Google Play services cannot run here: completes once, listeners run on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class Task<T> internal constructor() {
    private val lock = Any()
    private val done = CountDownLatch(1)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var complete = false
    private var result: T? = null
    private var failure: Exception? = null
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        synchronized(lock) { if (!complete) { successListeners += listener; return this } }
        if (failure == null) mainHandler.post { listener.onSuccess(value()) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        synchronized(lock) { if (!complete) { failureListeners += listener; return this } }
        failure?.let { error -> mainHandler.post { listener.onFailure(error) } }
        return this
    }

    internal fun setResult(value: T) = finish(value, null)

    internal fun setException(error: Exception) = finish(null, error)

    /**
     * Unlike Play services' Tasks.await, which throws IllegalStateException on the main thread,
     * this stub checks no thread, so a main-thread call just blocks until the task completes or
     * the timeout passes.
     */
    internal fun await(timeout: Long, unit: TimeUnit): T {
        if (!done.await(timeout, unit)) throw TimeoutException("Timed out waiting for Task")
        failure?.let { throw ExecutionException(it) }
        return value()
    }

    @Suppress("UNCHECKED_CAST")
    private fun value(): T = result as T

    private fun finish(value: T?, error: Exception?) {
        val (onSuccess, onFailure) = synchronized(lock) {
            check(!complete) { "Task is already complete" }
            result = value; failure = error; complete = true
            (successListeners.toList() to failureListeners.toList()).also { successListeners.clear(); failureListeners.clear() }
        }
        done.countDown()
        if (error == null) onSuccess.forEach { listener -> mainHandler.post { listener.onSuccess(value()) } }
        else onFailure.forEach { listener -> mainHandler.post { listener.onFailure(error) } }
    }
}
