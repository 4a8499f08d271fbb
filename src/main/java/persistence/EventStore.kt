/*
 * Stores entries and sums dropped-event counts per key and reason.
 */
package persistence

import logging.DroppedEvent

class EventStore {
    fun interface Function {
        fun apply(input: Any?): Any?
    }

    data class Entry(val name: String, val value: String)

    // The dropped total kept per key and reason.
    val dropped = HashMap<Pair<String, DroppedEvent.Reason>, Long>()

    fun recordDropped(count: Int, reason: DroppedEvent.Reason, key: String) {
        /**
         * merge adds to an existing total: counts of 3 and then 2 under the same key and reason
         * leave 5.
         */
        dropped.merge(key to reason, count.toLong(), Long::plus)
    }
}
