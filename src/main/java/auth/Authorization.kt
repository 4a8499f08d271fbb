/*
 * Sends an authorization request to the browser. A request is first checked for its four required
 * fields. Its code verifier is then hashed into a challenge, and the parameters are put into the
 * query of the authorize URL, which the activity opens for viewing. An invalid request cancels and
 * finishes the activity instead, and nothing is opened.
 */
package auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.security.MessageDigest

class AuthorizationRequest(
        val clientKey: String,
        val scope: String,
        val redirectUri: String,
        val codeVerifier: String,
        val state: String?,
        val language: String?
) {
    // The answer comes back as type 2.
    val type = 1

    /**
     * Only these four must be non-empty. state and language may be null, and the authorizer does
     * not send language.
     */
    fun isValid() = clientKey.isNotEmpty() && scope.isNotEmpty() && redirectUri.isNotEmpty() && codeVerifier.isNotEmpty()
}

data class AuthorizationResult(
        val authCode: String,
        val state: String?,
        val grantedPermissions: String,
        val errorCode: Int,
        val errorMessage: String?,
        val extras: Bundle?,
        val authError: String?,
        val authErrorDescription: String?
)

class Authorizer(val activity: Activity) {
    // Opens TikTok's web authorization page in the browser when no TikTok app is installed.
    fun authorizeWithoutApp(request: AuthorizationRequest) {
        if (!request.isValid()) {
            // The activity is ended with RESULT_CANCELED before any hashing, so an empty verifier
            // is never digested.
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()

            return
        }

        // The challenge is the lowercase hex of SHA-256 over the verifier's UTF-8 bytes, always 64
        // characters; %02x turns a negative byte such as -1 into "ff", so every byte gives two
        // digits.
        val codeChallenge = MessageDigest.getInstance("SHA-256")
                .digest(request.codeVerifier.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        // appendQueryParameter percent-encodes each value, and a null state is sent as an empty
        // parameter rather than being left out.
        val uri = Uri.parse("https://www.tiktok.com/v2/auth/authorize/").buildUpon()
                .appendQueryParameter("client_key", request.clientKey)
                .appendQueryParameter("scope", request.scope)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", request.redirectUri)
                .appendQueryParameter("state", request.state ?: "")
                .appendQueryParameter("code_challenge", codeChallenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build()

        // The system picks an app for the https URI; when nothing can view it, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
