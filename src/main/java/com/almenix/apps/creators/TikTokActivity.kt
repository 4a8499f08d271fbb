package com.almenix.apps.creators

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import appcheck.FallbackAppCheck
import appcheck.PrimaryAppCheck

import auth.AuthorizationRequest
import auth.AuthorizationResult
import auth.Authorizer

import helpers.TikTokStorage

import java.security.MessageDigest
import java.security.SecureRandom

class TikTokActivity: Activity() {
    /**
     * launched and resumed feed the cancel check in handleIntent. onResume clears both after its
     * pass, so a later resume with no reply counts as the user backing out.
     */
    var launched = false
    var resumed = false

    /**
     * True when any app check reports support. In that case a successful JSON reply is stored and
     * delivered from onResume instead of being set as the result at once.
     */
    var hasAuthHandler = false
    val authorizer = Authorizer(this)

    val storage = TikTokStorage(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        launched = true

        hasAuthHandler = listOf(
                PrimaryAppCheck(this),
                FallbackAppCheck(this),
        ).any {
            it.isSupported()
        }

        handleIntent(intent)

        // The launching intent must carry extras; if it has none, !! throws before any result is
        // set.
        intent.extras!!.run {
            val scopes: String? = getString("scopes")

            if (scopes != null) {
                val language = getString("language")
                val clientKey: String = getString(R.string.tiktok_client_key)

                // PKCE code verifier: 32 random alphanumeric characters
                val charPool = ('a'..'z') + ('A'..'Z') + ('0'..'9')
                val random = SecureRandom()
                // The verifier is saved because handleIntent later puts it into the success JSON.
                // Each character is drawn from the 62-character pool with nextInt(62).
                storage.putString(
                        "bz_key_code_tiktok_verifier",
                        (1..32).map { charPool[random.nextInt(charPool.size)] }.joinToString("")
                )
                // Clears any has-data flag left from an earlier run, so handleIntent will accept
                // the coming reply.
                storage.setHasData(false)

                val codeVerifier = TikTokStorage.getString(storage, "bz_key_code_tiktok_verifier")

                // All spaces are stripped, so "user.info.basic, video.list" becomes
                // "user.info.basic,video.list".
                val scope = scopes.replace(" ", "")

                val request = AuthorizationRequest(
                        clientKey,
                        scope,
                        "bztiktok://oauth-dl",
                        codeVerifier,
                        null,
                        language
                )

                // The first supported check wins, so PrimaryAppCheck's package is preferred over
                // FallbackAppCheck's.
                val appCheck = listOf(
                        PrimaryAppCheck(authorizer.activity),
                        FallbackAppCheck(authorizer.activity),
                ).firstOrNull {
                    it.isSupported()
                }

                // With no supported app, authorization goes through authorizeWithoutApp, and
                // onCreate returns without setting a result or finishing.
                if (appCheck == null) {
                    authorizer.authorizeWithoutApp(request)

                    return
                }

                val appPackageName = appCheck.packageName()

                // An empty package name or a request that fails isValid cancels at once.
                if (appPackageName.isEmpty() || !request.isValid()) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()

                    return
                }

                // Targets the authorize activity inside the chosen package by explicit component;
                // the extras carry the request fields for that app.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    component = ComponentName(
                            appPackageName,
                            appPackageName + ".openauthorize.AwemeAuthorizedActivity"
                    )
                    putExtras(
                            Bundle().apply {
                                putInt("_bytedance_params_type", request.type)

                                putString("_aweme_params_caller_open_sdk_name", "TikTok-Open-Android-SDK-Auth")
                                putString("_aweme_params_caller_open_sdk_version", "2.0.3")
                                putString("_bytedance_params_client_key", request.clientKey)
                                putString("_bytedance_params_state", request.state)
                                putString("_bytedance_params_scope", request.scope)
                                putString("language", request.language)
                                putString("_bytedance_params_redirect_uri", request.redirectUri)

                                // Code challenge: hex-encoded SHA-256 of the code verifier
                                with(
                                        MessageDigest.getInstance("SHA-256")
                                                .digest(request.codeVerifier.toByteArray(Charsets.UTF_8))
                                                .joinToString("") { "%02x".format(it) }
                                ) {
                                    // Each digest byte is formatted as an unsigned pair of
                                    // lowercase hex digits, so -1 becomes ff and the challenge is
                                    // always 64 characters.
                                    putString("_bytedance_params_code_challenge", this)
                                }
                            }
                    )
                }

                try {
                    // Any failure to launch, such as no matching activity, is reported as
                    // RESULT_CANCELED.
                    authorizer.activity.startActivityForResult(intent, 0)
                } catch (ex: Exception) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()

                    return
                }
            } else {
                // Without a scopes extra there is nothing to request, so the activity cancels.
                setResult(Activity.RESULT_CANCELED)

                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        resumed = true

        // Delivers JSON that handleIntent stored on the app-check path. An empty stored string
        // becomes RESULT_CANCELED.
        if (hasAuthHandler && TikTokStorage.hasData(storage)) {
            val data = TikTokStorage.getString(storage, "bz_em_content_data_tiktok_verifier")

            if (data.isEmpty()) {
                setResult(Activity.RESULT_CANCELED)
            } else {
                setResult(
                        Activity.RESULT_OK,
                        buildResultIntent(data)
                )
            }

            // Both keys are removed so the next login starts without a stale reply or flag.
            storage.remove("bz_em_content_data_tiktok_verifier")
            storage.remove("bz_has_data_tiktok_verifier")

            finish()
        }

        // Runs on every resume with the current intent. Together with the flag reset below, this
        // lets a later resume reach the user-cancel branch when no reply arrived.
        handleIntent(intent)

        resumed = false
        launched = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        // Once a reply has been captured, later calls do nothing, so one reply is not handled
        // twice across onCreate, onNewIntent and onResume.
        if (TikTokStorage.hasData(storage)) {
            return
        }

        val uri: Uri? = intent.data
        val extras: Bundle? = intent.extras

        val isBzUri: Boolean = uri != null && uri.toString().let {
            "bztiktok://oauth-dl" in it
        }

        val isTiktokResponse = extras?.let {
            // getInt returns 0 for a missing key, so an intent without the type extra is not
            // treated as a reply.
            it.getInt("_bytedance_params_type") == 2
        } ?: false

        // Trace: onCreate sets launched, so both its call and the first onResume call pass. After
        // onResume clears launched, a resume with no redirect, no reply extras and no app check
        // cancels with "Canceled from user".
        if (resumed && !launched && !isBzUri && !isTiktokResponse && !hasAuthHandler) {
            setResult(
                    Activity.RESULT_CANCELED,
                    buildResultIntent("Canceled from user")
            )

            finish()
        }

        uri?.also {
            // Any data URI marks the reply as captured, even one that does not match the redirect
            // and maps to no result.
            storage.setHasData(true)

            with(
                    intent.data.run {
                        val isBzUri: Boolean? = this?.let {
                            it.toString().run {
                                "bztiktok://oauth-dl" in this
                            }
                        }

                        when (isBzUri) {
                            true  -> with(this!!) {
                                // A code parameter means success, with error code 0.
                                getQueryParameter("code")?.let {
                                    AuthorizationResult(
                                            it,
                                            getQueryParameter("state"),
                                            getQueryParameter("scopes") ?: "",
                                            0,
                                            null,
                                            null,
                                            null,
                                            null
                                    )
                                } ?: run {
                                    // Without a code parameter, errCode decides the error code: a
                                    // missing value gives -2 and a non-numeric one gives -1. For
                                    // example, ?error=access_denied alone yields -2 and takes the
                                    // denied branch below.
                                    AuthorizationResult(
                                            "",
                                            null,
                                            "",
                                            getQueryParameter("errCode")?.let { code -> code.toIntOrNull() ?: -1 } ?: -2,
                                            getQueryParameter("error"),
                                            null,
                                            getQueryParameter("error"),
                                            getQueryParameter("error_description")
                                    )
                                }
                            }
                            false -> {
                                // A URI that is not the redirect only produces a result when the
                                // extras also mark a type-2 reply.
                                if (intent.extras?.getInt("_bytedance_params_type") == 2) {
                                    intent.extras?.run {
                                        AuthorizationResult(
                                                getString("_bytedance_params_authcode", ""),
                                                getString("_bytedance_params_state"),
                                                getString("_bytedance_params_granted_permission", ""),
                                                getInt("_bytedance_params_error_code"),
                                                getString("_bytedance_params_error_msg"),
                                                getBundle("_bytedance_params_extra"),
                                                getString("_bytedance_params_auth_error"),
                                                getString("_bytedance_params_auth_error_description")
                                        )
                                    }
                                } else {
                                    null
                                }
                            }
                            else  -> null
                        }
                    }
            ) {
                this?.also { authResult ->
                    if (authResult.errorCode == -2) {
                        // Error code -2 is treated as the user refusing access.
                        setResult(
                                Activity.RESULT_CANCELED,
                                buildResultIntent("User denied the access to the account")
                        )

                        finish()

                        return
                    }

                    if (authResult.authCode.isNotEmpty()) {
                        buildString {
                            append("{")

                            append(
                                    "\"auth\":\"${authResult.authCode}\","
                            )
                            append(
                                    "\"verifier\":\"${TikTokStorage.getString(storage, "bz_key_code_tiktok_verifier")}\","
                            )
                            append(
                                    "\"dl\":\"bztiktok://oauth-dl\""
                            )

                            append("}")
                        }.also {
                            // The verifier is removed once copied into the JSON, so a second reply
                            // cannot reuse it.
                            storage.remove("bz_key_code_tiktok_verifier")

                            // With an app check, the JSON waits in storage for onResume to return
                            // it; otherwise it becomes the result immediately.
                            if (hasAuthHandler) {
                                storage.putString("bz_em_content_data_tiktok_verifier", it)
                            } else {
                                setResult(
                                        Activity.RESULT_OK,
                                        buildResultIntent(it)
                                )
                            }

                            finish()
                        }
                    }

                    // Error text is chosen in this order: errorMessage, then authErrorDescription
                    // with authError or "N/A", then authError or a generic text. For example,
                    // errorCode 5 with errorMessage "x" gives "Code 5 - x". -150 is the code
                    // MainActivity turns into an "error" reply.
                    if (authResult.errorCode != 0) {
                        authResult.errorMessage?.run {
                            setResult(
                                    -150,
                                    buildResultIntent(
                                            buildString {
                                                append("Code ${authResult.errorCode} - ")
                                                append(authResult.errorMessage!!)
                                            }
                                    )
                            )
                            finish()

                            return
                        }

                        authResult.authErrorDescription?.run {
                            setResult(
                                    -150,
                                    buildResultIntent(
                                            buildString {
                                                append("Code ${authResult.authError ?: "N/A"} - ")
                                                append(authResult.authErrorDescription!!)
                                            }
                                    )
                            )
                            finish()

                            return
                        }
                        setResult(
                                -150,
                                buildResultIntent(
                                        buildString {
                                            append("Code ${authResult.errorCode} - ")
                                            append(authResult.authError ?: "Unknown error occurred")
                                        }
                                )
                        )
                        finish()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Declared in the companion as a TikTokActivity extension. It wraps value under the
         * "value" key, which MainActivity reads back from the result extras.
         */
        fun TikTokActivity.buildResultIntent(value: String?) = Intent().apply {
            val bundle = Bundle().apply {
                putString("value", value)
            }

            putExtras(bundle)
        }
    }
}
