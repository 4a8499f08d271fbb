/*
 * Tracks proxied instances by identifier. InstanceManager keeps weak and strong references to them
 * in four maps, and the registrar and proxy APIs carry that manager along with a shared cookie
 * manager.
 */
package webview

import android.webkit.CookieManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class InstanceManager {
    /**
     * The weak keys alone would let an instance be collected, but strongInstances holds every
     * added instance, so none is collected while it stays there.
     */
    val identifiers = WeakHashMap<Any, Long>()
    val weakInstances = HashMap<Long, WeakReference<Any>>()
    val strongInstances = HashMap<Long, Any>()
    val referenceIds = HashMap<WeakReference<Any>, Long>()

    /**
     * Each instance is entered in all four maps at once, so lookups work by instance, by
     * identifier and by weak reference alike.
     */
    fun addInstance(instance: Any, identifier: Long) {
        val reference = WeakReference(instance)
        identifiers[instance] = identifier
        weakInstances[identifier] = reference
        strongInstances[identifier] = instance
        referenceIds[reference] = identifier
    }
}

class ProxyRegistrar(val instanceManager: InstanceManager, val sharedInstance: CookieManager)

class ClientProxyApi(val registrar: ProxyRegistrar) {
    class Impl(val api: ClientProxyApi)
}

class SingletonProxyApi(val registrar: ProxyRegistrar)
