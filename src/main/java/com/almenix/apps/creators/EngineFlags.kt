/*
 * Holds one process-wide mutable flag that is false until it is set.
 */
package com.almenix.apps.creators

object EngineFlags {
    var skipSetup = false
}
