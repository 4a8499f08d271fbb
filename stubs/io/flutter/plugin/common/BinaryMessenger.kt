// Stand-in for Flutter's BinaryMessenger: it keeps the handler set on each channel name, and
// send() plays the Dart side, handing a message to that handler and its answer to the reply.
package io.flutter.plugin.common

class BinaryMessenger {
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    val handlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, message: Any?, reply: (Any?) -> Unit) {
        // Throws on an unset channel; Flutter replies null.
        handlers.getValue(channel).onMessage(message, reply)
    }
}
