/*
 * Robolectric tests drive the TikTok login from both ends: they play the Dart side on
 * MainActivity's channel, capture the Intent that MainActivity starts for a result, and build
 * TikTokActivity from it. Each login test then either inspects where TikTokActivity sent the user
 * or feeds it a redirect, the app's answer or a pause and resume. answer() returns
 * TikTokActivity's result to MainActivity and reads what the Dart side got back. Replies are
 * one-element lists on success, [code, message, details] on error and null when a method is not
 * implemented.
 */
package com.almenix.apps.creators

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri

import helpers.TikTokStorage

import io.flutter.plugin.common.MethodCall

import java.security.MessageDigest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit builds a new LoginTest for each test method, so every test gets its own created and
     * resumed MainActivity and channel handler.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Replies arrive in order, so answers.last() is the newest. A login call adds nothing until
     * its result comes back through answer().
     */
    private val answers = ArrayList<Any?>()

    // Plays the Dart side: calls the method on MainActivity's channel and keeps its answers.
    private fun call(method: String, scopes: String?) = main.flutterEngine.dartExecutor.binaryMessenger.send(
            "com.almenix.apps.creators/tiktok",
            MethodCall(method, mapOf("scopes" to scopes, "language" to "en"))
    ) { answers.add(it) }

    /**
     * Assumes the call made MainActivity start an activity for a result; otherwise there is no
     * started Intent to read.
     */
    private fun login(scopes: String?): Intent {
        call("login", scopes)
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /**
     * Returns a controller that has not been created yet, so each test chooses how far to drive
     * TikTokActivity's lifecycle.
     */
    private fun tiktok(scopes: String?) = Robolectric.buildActivity(TikTokActivity::class.java, login(scopes))

    // Hands TikTokActivity's result back to MainActivity and gives what the Dart side receives.
    private fun answer(tiktok: TikTokActivity): Any? {
        // Passing TikTokActivity's own start Intent lets the shadow match it to MainActivity's
        // pending request and deliver the result.
        shadowOf(main).receiveResult(tiktok.intent, shadowOf(tiktok).resultCode, shadowOf(tiktok).resultIntent)
        return answers.last()
    }

    /**
     * Runs a full login with one scope, then delivers the URI through onNewIntent, as a deep link
     * back into the running activity would.
     */
    private fun redirect(uri: String): TikTokActivity =
            tiktok("user.info.basic").setup().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get()

    /**
     * The verifier the activity saved when it started the login, read back from its storage.
     */
    private fun verifier(tiktok: TikTokActivity) = TikTokStorage.getString(tiktok.storage, "bz_key_code_tiktok_verifier")

    /**
     * Expected answer text is compared as a whole string, so its key order and spacing must match
     * what TikTokActivity produces.
     */
    private fun json(auth: String, verifier: String) = "{\"auth\":\"$auth\",\"verifier\":\"$verifier\",\"dl\":\"bztiktok://oauth-dl\"}"

    /**
     * Registers the TikTok package with the shadow package manager, so the activity sees the app
     * as installed.
     */
    private fun installTikTok() = shadowOf(main.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.zhiliaoapp.musically"
    })

    /**
     * Lowercase hex with two digits per byte, so a 32-character verifier gives a 64-character
     * challenge.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun loginStartsTikTokActivityForResultAndOtherMethodsAreNotImplemented() {
        call("login", "user.info.basic, video.list")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(3645, started.requestCode)
        assertEquals(TikTokActivity::class.java.name, started.intent.component!!.className)
        assertEquals("user.info.basic, video.list", started.intent.getStringExtra("scopes"))
        assertEquals("en", started.intent.getStringExtra("language"))

        // logout is not handled, so its reply is null. The list holds only that null because login
        // is still waiting for a result.
        call("logout", null)
        assertEquals(listOf(null), answers)
    }

    @Test
    fun withTikTokInstalledTheLoginGoesToItsApp() {
        installTikTok()
        val tiktok = tiktok("user.info.basic, video.list").create().get()
        val sent = shadowOf(tiktok).nextStartedActivity
        assertEquals("com.zhiliaoapp.musically.openauthorize.AwemeAuthorizedActivity", sent.component!!.className)
        val extras = sent.extras!!
        assertEquals(1, extras.getInt("_bytedance_params_type"))
        assertEquals(tiktok.getString(R.string.tiktok_client_key), extras.getString("_bytedance_params_client_key"))
        // The scopes "user.info.basic, video.list" arrive with the space after the comma removed.
        assertEquals("user.info.basic,video.list", extras.getString("_bytedance_params_scope"))
        assertEquals("bztiktok://oauth-dl", extras.getString("_bytedance_params_redirect_uri"))
        assertEquals("en", extras.getString("language"))
        assertEquals(32, verifier(tiktok).length)
        assertEquals(sha256(verifier(tiktok)), extras.getString("_bytedance_params_code_challenge"))
    }

    @Test
    fun withoutTikTokTheLoginOpensTheWebPage() {
        val tiktok = tiktok("user.info.basic, video.list").create().get()
        val sent = shadowOf(tiktok).nextStartedActivity
        val uri = sent.data!!
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // Clearing the query leaves only the authorize endpoint to compare, while each parameter
        // is checked on its own below.
        assertEquals("https://www.tiktok.com/v2/auth/authorize/", uri.buildUpon().clearQuery().build().toString())
        assertEquals(tiktok.getString(R.string.tiktok_client_key), uri.getQueryParameter("client_key"))
        assertEquals("user.info.basic,video.list", uri.getQueryParameter("scope"))
        assertEquals("code", uri.getQueryParameter("response_type"))
        assertEquals("bztiktok://oauth-dl", uri.getQueryParameter("redirect_uri"))
        assertEquals(sha256(verifier(tiktok)), uri.getQueryParameter("code_challenge"))
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"))
    }

    @Test
    fun withoutScopesTheLoginIsCanceled() {
        val tiktok = tiktok(null).create().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tiktok).resultCode)
        assertTrue(tiktok.isFinishing)
        // With no scopes the login fails as a "canceled" error without starting anything, and both
        // message and details are null.
        assertEquals(listOf("canceled", null, null), answer(tiktok))
    }

    @Test
    fun redirectWithCodeAnswersTheDartSide() {
        val controller = tiktok("user.info.basic").setup()
        // The verifier is read before the redirect, so the expected answer is built from the value
        // that was saved at login.
        val verifier = verifier(controller.get())
        val tiktok = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bztiktok://oauth-dl?code=abc"))).get()
        assertEquals(Activity.RESULT_OK, shadowOf(tiktok).resultCode)
        assertEquals(listOf(json("abc", verifier)), answer(tiktok))
    }

    @Test
    fun redirectErrorsAnswerTheDartSideWithErrors() {
        val failed = redirect("bztiktok://oauth-dl?errCode=10&error=access_denied")
        // An errCode with an error gives the result code -150, and the message combines both, as
        // "Code 10 - access_denied".
        assertEquals(-150, shadowOf(failed).resultCode)
        assertEquals(listOf("error", "Code 10 - access_denied", null), answer(failed))

        // A redirect with neither a code nor an error is treated as the user denying access.
        val denied = redirect("bztiktok://oauth-dl")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).resultCode)
        assertEquals(listOf("canceled", "User denied the access to the account", null), answer(denied))
    }

    @Test
    fun theAppsAnswerIsKeptAndHandedBackOnResume() {
        installTikTok()
        val controller = tiktok("user.info.basic").setup()
        val verifier = verifier(controller.get())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/answer"))
                .putExtra("_bytedance_params_type", 2)
                .putExtra("_bytedance_params_authcode", "xyz"))
        // The app's answer is only stored at this point; it becomes the activity's result on the
        // next resume.
        assertEquals(json("xyz", verifier), TikTokStorage.getString(controller.get().storage, "bz_em_content_data_tiktok_verifier"))

        val tiktok = controller.pause().resume().get()
        assertEquals(Activity.RESULT_OK, shadowOf(tiktok).resultCode)
        assertEquals(json("xyz", verifier), shadowOf(tiktok).resultIntent.getStringExtra("value"))
    }

    @Test
    fun backFromTheBrowserWithoutAnAnswerIsCanceled() {
        // Resuming with nothing stored means the user came back from the browser without
        // answering.
        val tiktok = tiktok("user.info.basic").setup().pause().resume().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tiktok).resultCode)
        assertEquals("Canceled from user", shadowOf(tiktok).resultIntent.getStringExtra("value"))
    }
}
