/*
 * Checks arguments and wraps a value or an error into lists for channel replies; an error becomes
 * [simple class name, message, stack trace].
 */
package support

object Helpers {
    fun checkNonnegative(value: Int, name: String): Int {
        require(value >= 0) { "$name cannot be negative but was: $value" }
        return value
    }

    fun wrapResult(value: Any?): List<Any?> = listOf(value)

    fun wrapError(e: Throwable): ArrayList<Any?> = arrayListOf(e.javaClass.simpleName, e.message, e.stackTraceToString())
}
