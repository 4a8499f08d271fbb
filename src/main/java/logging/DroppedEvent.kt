/*
 * Declares the single reason under which dropped events are counted.
 */
package logging

class DroppedEvent {
    enum class Reason {
        MAX_RETRIES_REACHED
    }
}
