package safety

import java.util.Collections

// Marks the classes that crashed, so that callers skip them.
object CrashShield {
    private val crashing = Collections.synchronizedSet(HashSet<Class<*>>())

    fun handleThrowable(t: Throwable, cls: Class<*>) {
        // The throwable is not kept; the class stays marked, since nothing removes it.
        crashing.add(cls)
    }

    fun isCrashing(cls: Class<*>): Boolean = cls in crashing
}
