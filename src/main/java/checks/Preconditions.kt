/*
 * Returns a string unchanged, or throws IllegalArgumentException when it is null or empty.
 */
package checks

object Preconditions {
    fun checkNotEmpty(s: String?): String {
        require(!s.isNullOrEmpty()) { "Given String is empty or null" }
        return s
    }
}
