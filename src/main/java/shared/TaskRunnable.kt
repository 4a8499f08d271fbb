/*
 * Applies a whitelist change to the messaging plugin's shared topic set, then completes a task
 * source.
 */
package shared

import messaging.MessagingPlugin
import tasks.TaskCompletionSource

// Whitelists the topic, or takes it off, then completes the task.
class TaskRunnable(
    private val topic: String?,
    private val whiteListing: Boolean?,
    private val tcs: TaskCompletionSource,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (topic == null) {
            tcs.setException(NullPointerException("topic"))
            return
        }
        // Only true adds the topic; false and null both remove it.
        if (whiteListing == true) MessagingPlugin.whitelistedTopics.add(topic) else MessagingPlugin.whitelistedTopics.remove(topic)
        // Success completes with null. A null topic fails the task instead and leaves the set
        // unchanged.
        tcs.setResult(null)
    }
}
