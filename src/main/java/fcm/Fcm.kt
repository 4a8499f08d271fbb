package fcm

import android.content.Intent
import android.os.Bundle

class TopicsSubscriber {
    val pendingTopics = LinkedHashSet<String>()
    val subscribedTopics = LinkedHashSet<String>()

    // Subscribes the topics that wait, when some wait; synchronized, so no two syncs run at once.
    @Synchronized
    fun startTopicsSyncIfNecessary() {
        if (pendingTopics.isEmpty()) return
        // Added before clearing, so no pending topic is lost; a topic already subscribed is not
        // duplicated.
        subscribedTopics.addAll(pendingTopics)
        pendingTopics.clear()
    }
}

object NotificationIntents {
    // The extras of the notification that opened the app last.
    var openedExtras: Bundle? = null

    fun handle(intent: Intent) {
        // Null when the intent has no extras; each call replaces the previous value.
        openedExtras = intent.extras
    }
}
