// Stand-in for Firebase Cloud Messaging, a Google service: it holds only the auto-init setting.
package com.google.firebase.messaging

/**
 * Fixed here; Firebase's can be set.
 */
class FirebaseMessaging(private val autoInitEnabled: Boolean) {
    fun isAutoInitEnabled(): Boolean = autoInitEnabled
}
