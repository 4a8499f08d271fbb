/*
 * Adapts a Flutter binary messenger to this class's own handler and reply interfaces, registering
 * under the channel's name. A null handler unregisters, which is what release does.
 */
package channel

import io.flutter.plugin.common.BinaryMessenger

class MessageChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MessageHandler {
        fun onMessage(obj: Any?, reply: ReplyListener)
    }

    fun interface ReplyListener {
        fun reply(obj: Any?)
    }

    fun setMessageHandler(handler: MessageHandler?) = messenger.setMessageHandler(
        name,
        handler?.let { BinaryMessenger.MessageHandler { message, reply -> it.onMessage(message, ReplyListener(reply)) } }
    )

    fun release() = setMessageHandler(null)
}
