// Stand-in for Flutter's MethodChannel and MethodCall. The Dart side sends a MethodCall on the
// channel and gets [result] on success, [code, message, details] on error, null when not implemented.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.MessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    // Answers are plain lists, not codec-encoded bytes as in Flutter.
                    override fun success(result: Any?) = reply(listOf(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply(null)
                })
            }
        })
    }
}
