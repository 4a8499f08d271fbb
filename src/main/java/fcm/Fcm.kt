package fcm

import android.content.Intent
import android.os.Bundle

class TopicsSubscriber {
    val pendingTopics = LinkedHashSet<String>()
    val subscribedTopics = LinkedHashSet<String>()
    var syncing = false

    // Subscribes the topics that wait, when some wait and no sync runs.
    @Synchronized
    fun startTopicsSyncIfNecessary() {
        if (pendingTopics.isEmpty() || syncing) return
        syncing = true
        subscribedTopics.addAll(pendingTopics)
        pendingTopics.clear()
        syncing = false
    }
}

object NotificationIntents {
    // The extras of the notification that opened the app last.
    var openedExtras: Bundle? = null

    fun handle(intent: Intent) {
        openedExtras = intent.extras
    }
}
