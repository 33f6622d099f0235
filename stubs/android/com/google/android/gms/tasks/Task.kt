// Stand-in for com.google.android.gms.tasks.Task/Tasks (play-services-tasks is an AAR on Google's Maven, not reachable
// here): a finished task and Tasks.await, what the Firebase Messaging stand-in hands out and the app waits on.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

abstract class Task<TResult> {
    abstract val isSuccessful: Boolean
    abstract val result: TResult
    abstract val exception: Exception?
}

object Tasks {
    private class Done<T>(private val value: T?, override val exception: Exception?) : Task<T>() {
        override val isSuccessful: Boolean get() = exception == null
        @Suppress("UNCHECKED_CAST")
        override val result: T get() = if (exception == null) value as T else throw RuntimeException(exception)
    }

    @JvmStatic
    fun <T> forResult(result: T): Task<T> = Done(result, null)

    @JvmStatic
    fun <T> await(task: Task<T>): T = if (task.isSuccessful) task.result else throw ExecutionException(task.exception)
}
