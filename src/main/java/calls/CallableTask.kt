package calls

import java.util.concurrent.Callable
import userauth.UserRequest
import userauth.UserTasks

// Runs the request on the user tasks.
class CallableTask(
    private val userTasks: UserTasks,
    private val request: UserRequest,
    private val kind: Int
) : Callable<Any?> {
    /**
     * Throws whatever run throws, such as NoSuchElementException for an unknown uid.
     */
    override fun call(): Any? = userTasks.run(request)
}
