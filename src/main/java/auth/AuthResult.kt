/*
 * Wraps a user record as the value of a result holder.
 */
package auth

import results.ResultHolder

class UserRecord(private val uid: String) {
    fun getUid(): String = uid
}

class AuthResult(user: UserRecord) : ResultHolder {
    override val value: Any? = user
}
