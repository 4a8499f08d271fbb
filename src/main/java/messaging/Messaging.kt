/*
 * Connects task completion to channel replies for topic and option requests. The plugin keeps
 * process-wide whitelisted topics and per-message options in synchronized collections.
 * listenToResponse waits for a task, then answers a reply with the task's result or its error.
 * TopicReply puts the result in front of its list before replying, while OptionsTask stores
 * options under a message and completes its task source.
 */
package messaging

import channel.MessageChannel
import java.util.Collections
import support.Helpers
import tasks.TaskCompletionSource

class MessagingApi {
    class Options
}

class MessagingPlugin {
    companion object {
        /**
         * The set is in the companion, so every plugin instance and TaskRunnable share it.
         */
        val whitelistedTopics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    }

    // The options kept under each message.
    val options: MutableMap<String, MessagingApi.Options?> = Collections.synchronizedMap(HashMap())

    fun listenToResponse(tcs: TaskCompletionSource, reply: TopicReply) {
        // The listener runs at once if the task is already complete, otherwise on the thread that
        // completes it.
        tcs.task.addOnCompleteListener { task ->
            if (task.isSuccessful()) reply.success(task.result) else reply.error(task.exception!!)
        }
    }
}

// Answers [result] on success and the wrapped error on failure.
open class TopicReply(private val list: ArrayList<Any?>, private val reply: MessageChannel.ReplyListener) {
    fun success(result: Any?) {
        // The result goes in at index 0, so a list holding [a] is answered as [result, a], and an
        // empty list as [result].
        list.add(0, result)
        reply.reply(list)
    }

    /**
     * An error is answered as Helpers' three-item list directly, not inside this object's list.
     */
    fun error(e: Throwable) = reply.reply(Helpers.wrapError(e))
}

class OptionsReply(list: ArrayList<Any?>, reply: MessageChannel.ReplyListener) : TopicReply(list, reply)

// Keeps the options under the message on the plugin and completes with them.
class OptionsTask(
    private val plugin: MessagingPlugin,
    private val options: MessagingApi.Options?,
    private val message: String?,
    private val tcs: TaskCompletionSource,
    private val kind: Int
) : Runnable {
    override fun run() {
        // A null message fails the task with NullPointerException and leaves the options map
        // unchanged.
        if (message == null) {
            tcs.setException(NullPointerException("message"))
            return
        }
        plugin.options[message] = options
        // Running this twice on one source throws IllegalStateException, because a Task completes
        // only once.
        tcs.setResult(options)
    }
}
