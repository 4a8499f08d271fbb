/*
 * Declares single-method interfaces for consuming a value, for listener events and for
 * iteration-finished callbacks.
 */
package common

import media.FlagSet

fun interface Consumer {
    fun accept(value: Any?)
}

class ListenerSet {
    fun interface Event {
        fun invoke(listener: Any?)
    }

    fun interface IterationFinishedEvent {
        fun onIterationFinished(listener: Any?, flags: FlagSet)
    }
}
