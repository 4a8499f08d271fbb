/*
 * Implements a small task model. A TaskCompletionSource owns a Task and completes it once, with a
 * result or an exception. Listeners added before completion run on the completing thread, and
 * those added after run at once on the adding thread. onSuccessTask chains a continuation through
 * an executor, and Tasks.call runs a Callable on an executor into a new task.
 */
package tasks

import java.util.concurrent.Callable
import java.util.concurrent.Executor

fun interface OnCompleteListener {
    fun onComplete(task: Task)
}

fun interface OnSuccessListener {
    fun onSuccess(result: Any?)
}

fun interface SuccessContinuation {
    fun then(input: Any?): Task
}

class Task {
    private var complete = false
    private val listeners = ArrayList<OnCompleteListener>()

    var result: Any? = null
        private set
    var exception: Exception? = null
        private set

    /**
     * An incomplete task reports false just as a failed one does, so callers check this only
     * inside a completion listener.
     */
    fun isSuccessful(): Boolean = synchronized(this) { complete && exception == null }

    fun addOnCompleteListener(listener: OnCompleteListener): Task {
        synchronized(this) {
            // The check and the add share the lock that complete takes, so a listener is either
            // queued before completion or called directly; it is never missed and never called
            // twice.
            if (!complete) {
                listeners.add(listener)
                return this
            }
        }
        // The call runs outside the lock, so a listener may add further listeners without
        // deadlock.
        listener.onComplete(this)
        return this
    }

    internal fun complete(result: Any?, exception: Exception?) {
        synchronized(this) {
            // A second completion throws IllegalStateException and keeps the first outcome.
            check(!complete) { "Task is already complete" }
            this.result = result
            this.exception = exception
            complete = true
        }
        // Listeners run after the lock is released, in the order they were added, on the
        // completing thread; none can be added now, because complete is already set.
        listeners.forEach { it.onComplete(this) }
    }

    // Once this task succeeds, runs the continuation on the executor and takes the outcome of the
    // task it returns; a failure or a throw fails the new task.
    fun onSuccessTask(executor: Executor, continuation: SuccessContinuation): Task {
        val source = TaskCompletionSource()
        addOnCompleteListener { task ->
            if (!task.isSuccessful()) {
                // A failure is passed on unchanged, and the continuation never runs.
                source.setException(task.exception!!)
                return@addOnCompleteListener
            }
            // Only then() runs on the executor; the returned task completes the source on
            // whichever thread completes it.
            executor.execute {
                try {
                    continuation.then(task.result).addOnCompleteListener { next ->
                        if (next.isSuccessful()) source.setResult(next.result) else source.setException(next.exception!!)
                    }
                } catch (e: Exception) {
                    // A throw from then() fails the new task rather than escaping into the
                    // executor.
                    source.setException(e)
                }
            }
        }
        return source.task
    }
}

class TaskCompletionSource {
    val task = Task()

    fun setResult(result: Any?) = task.complete(result, null)

    fun setException(e: Exception) = task.complete(null, e)
}

object Tasks {
    fun call(executor: Executor, callable: Callable<*>): Task {
        val source = TaskCompletionSource()
        executor.execute {
            try {
                // A callable that throws an Exception fails the task with that same exception.
                source.setResult(callable.call())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
