package com.almenix.apps.creators

import android.content.Intent
import android.net.Uri

import io.flutter.plugin.common.MethodCall

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: runs MainActivity, plays the Dart side's "login" with -Dscopes, shows where the login
// went, delivers the redirect -Dredirect to TikTokActivity and prints what the Dart side receives.
// mvn -B -q test -Dtest=LoginExample -Dscopes="user.info.basic" -Dredirect="bztiktok://oauth-dl?code=abc"
@RunWith(RobolectricTestRunner::class)
class LoginExample {
    @Test
    fun run() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.flutterEngine.dartExecutor.binaryMessenger.send(
                "com.almenix.apps.creators/tiktok",
                MethodCall("login", mapOf("scopes" to System.getProperty("scopes"), "language" to "en"))
        ) { println("Dart side receives: $it") }

        // MainActivity starts TikTokActivity for a result; that same intent builds TikTokActivity
        // and matches the result back to MainActivity.
        val login = shadowOf(main).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(TikTokActivity::class.java, login).setup()
        val sent = shadowOf(controller.get()).nextStartedActivity
        println("Login went to: ${sent?.data ?: sent?.component?.flattenToShortString() ?: "nowhere"}")

        // The redirect comes in as a new intent on the running TikTokActivity, which sets the
        // result from it.
        val tiktok = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("redirect")))).get()
        // Only now does the callback above print.
        shadowOf(main).receiveResult(login, shadowOf(tiktok).resultCode, shadowOf(tiktok).resultIntent)
    }
}
