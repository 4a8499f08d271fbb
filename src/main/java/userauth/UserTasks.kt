package userauth

import auth.UserRecord
import java.util.concurrent.Executor

data class UserRequest(val uid: String, val flags: Int)

/**
 * An unknown uid throws NoSuchElementException; the request's flags are not consulted.
 */
class UserTasks(
    val backgroundExecutor: Executor,
    val callbackExecutor: Executor,
    private val users: Map<String, UserRecord>
) {
    // Gives the user record kept under the request's uid.
    fun run(request: UserRequest): UserRecord =
        users[request.uid] ?: throw NoSuchElementException("No user with uid ${request.uid}")
}
