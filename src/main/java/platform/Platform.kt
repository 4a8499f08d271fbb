/*
 * Declares a host interface for opening something by name, and a host that numbers each name it
 * opens. wrapError delegates to Helpers.
 */
package platform

import support.Helpers

object PlatformApi {
    interface Host {
        fun open(name: String?, enabled: Boolean?, config: Config?, callback: Callback?): Long
    }

    class Config

    interface Callback

    fun wrapError(e: Throwable): ArrayList<Any?> = Helpers.wrapError(e)
}

// Keeps what it opened under the id it answers.
class PlatformHost : PlatformApi.Host {
    val opened = HashMap<Long, String>()

    @Synchronized
    override fun open(name: String?, enabled: Boolean?, config: PlatformApi.Config?, callback: PlatformApi.Callback?): Long {
        // A null name throws IllegalArgumentException before any id is taken.
        requireNotNull(name) { "name" }
        // Ids follow the map's size, so the first open answers 1 and the second answers 2;
        // @Synchronized stops two calls from taking the same id.
        val id = opened.size + 1L
        opened[id] = name
        return id
    }
}
