// Stand-in for Play services' Tasks, because Google Play services cannot run here.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object Tasks {
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class, TimeoutException::class)
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.await(timeout, unit)
}
