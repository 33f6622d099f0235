// Stand-in for com.google.android.gms.tasks.Task/Tasks (play-services-tasks is an AAR on Google's Maven, not reachable
// here): a finished task, its listeners and Tasks.await, what the Firebase Messaging and ML Kit stand-ins hand out.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

abstract class Task<TResult> {
    abstract val isSuccessful: Boolean
    abstract val result: TResult
    abstract val exception: Exception?

    // The task is already finished: each listener runs at once (on its executor when one is given).
    fun addOnSuccessListener(executor: java.util.concurrent.Executor, listener: OnSuccessListener<in TResult>): Task<TResult> =
        apply { if (isSuccessful) executor.execute { listener.onSuccess(result) } }
    fun addOnFailureListener(executor: java.util.concurrent.Executor, listener: OnFailureListener): Task<TResult> =
        apply { exception?.let { executor.execute { listener.onFailure(it) } } }
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> = apply { listener.onComplete(this) }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(exception: Exception) }
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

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
