/*
 * Wires message channels into a Flutter engine. It creates one messaging plugin, one platform host
 * and one proxy registrar, and pairs each of them with a kind number in a SwitchDispatcher. Each
 * dispatcher becomes the message handler of a channel whose name is the app prefix plus its path.
 */
package setup

import android.webkit.CookieManager

import app.dispatch2.SwitchDispatcher

import channel.MessageChannel

import io.flutter.embedding.engine.FlutterEngine

import messaging.MessagingPlugin

import platform.PlatformHost

import webview.ClientProxyApi
import webview.InstanceManager
import webview.ProxyRegistrar
import webview.SingletonProxyApi

object EngineSetup {
    // Registers SwitchDispatcher's message handlers, each on a channel of its own.
    fun configure(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Both messaging channels share this one plugin, so options kept through one call stay
        // available to later calls on it.
        val messaging = MessagingPlugin()
        // Every webview entry uses this single registrar and its instance manager, so the
        // instances added by newClient and sharedCookieManager are the ones that clear empties.
        val registrar = ProxyRegistrar(InstanceManager(), CookieManager.getInstance())

        // Each path must be unique, because a duplicate key in mapOf keeps only the last
        // dispatcher.
        mapOf(
                "messaging/topic" to SwitchDispatcher(messaging, 16),
                "messaging/options" to SwitchDispatcher(messaging, 17),
                "platform/open" to SwitchDispatcher(PlatformHost(), 20),
                "webview/clear" to SwitchDispatcher(registrar.instanceManager, 22),
                "webview/cancelClientCertRequest" to SwitchDispatcher(registrar, 23),
                "webview/setCookie" to SwitchDispatcher(registrar, 24),
                "webview/newClient" to SwitchDispatcher(ClientProxyApi(registrar), 25),
                "webview/sharedCookieManager" to SwitchDispatcher(SingletonProxyApi(registrar), 26),
                "webview/useHttpAuthUsernamePassword" to SwitchDispatcher(registrar, 27),
                "webview/grantPermission" to SwitchDispatcher(registrar, 28),
                "webview/certificateExpiry" to SwitchDispatcher(registrar, 29)
        ).forEach { (name, dispatcher) ->
            MessageChannel(messenger, "com.almenix.apps.creators/$name").setMessageHandler(dispatcher)
        }
    }
}
