/*
 * Declares a listener that receives an error as an exception.
 */
package drm

class DrmEvents {
    fun interface Listener {
        fun onError(e: Exception)
    }
}
