package continuations

import tasks.SuccessContinuation
import tasks.TaskCompletionSource

class Continuations {
    /**
     * The task it returns is already complete, so listeners added later run at once.
     */
    companion object {
        // Completes with the value it receives.
        val INSTANCE = SuccessContinuation { TaskCompletionSource().apply { setResult(it) }.task }
    }
}
