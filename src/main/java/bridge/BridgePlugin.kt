/*
 * Holds a channel session and a result handler that reports errors to a Flutter method-call result
 * with no error details.
 */
package bridge

import channel.MessageChannel
import io.flutter.plugin.common.MethodChannel

class BridgePlugin {
    class Session(var channel: MessageChannel?)

    class ResultHandler(private val result: MethodChannel.Result, var session: Session?) {
        fun error(code: String, message: String) = result.error(code, message, null)
    }
}
