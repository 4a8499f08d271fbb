package common

import media.FlagSet

fun interface Consumer {
    fun accept(o1: Any?)
}

class ListenerSet {
    fun interface Event {
        fun invoke(o1: Any?)
    }

    fun interface IterationFinishedEvent {
        fun onIterationFinished(o1: Any?, flags: FlagSet)
    }
}
