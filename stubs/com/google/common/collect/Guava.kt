// Stand-in for two of Guava's obfuscated collection helpers, which the served Guava has under no
// public name.
package com.google.common.collect

import java.util.Collections

class s_2 {
    object b_2 {
        // A grown capacity of at least minCapacity.
        fun b(oldCapacity: Int, minCapacity: Int): Int = maxOf(minCapacity, oldCapacity * 2)
    }
}

object u_2 {
    // An unmodifiable list of the array's first length elements.
    fun q(array: Array<Any?>, length: Int): List<Any?> = Collections.unmodifiableList(array.asList().subList(0, length))
}
