/*
 * Hosts the Flutter UI and connects it to the native TikTok login. configureFlutterEngine may run
 * EngineSetup and then registers TikTokHandler on a method channel. onActivityResult answers the
 * single Flutter call held in pendingResult. awaitingResult gates that answer, and every branch
 * clears it so a later activity result cannot reply to the same call twice.
 */
package com.almenix.apps.creators

import android.content.Intent

import helpers.TikTokHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import setup.EngineSetup

class MainActivity: FlutterActivity() {
    companion object {
        const val NO_RESULT_CODE = 0
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Setup is skipped when EngineFlags.skipSetup is true, but the channel below is registered
        // either way.
        if (!EngineFlags.skipSetup) {
            EngineSetup.configure(flutterEngine)
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.almenix.apps.creators/tiktok").setMethodCallHandler(TikTokHandler(this))
    }

    var awaitingResult = false
    /**
     * Must be assigned before awaitingResult is set to true, otherwise reading it below throws.
     */
    lateinit var pendingResult: MethodChannel.Result

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (awaitingResult) {
            try {
                when (resultCode) {
                    RESULT_CANCELED  -> {
                        pendingResult.error(
                                "canceled",
                                data?.extras?.getString("value"),
                                null
                        )
                        awaitingResult = false

                        return
                    }
                    -150            -> {
                        pendingResult.error(
                                "error",
                                data?.extras!!.getString("value"),
                                null
                        )
                        awaitingResult = false

                        return
                    }
                    else  -> {
                        when (requestCode) {
                            // Only request code 3645 gives a success reply; any other request code
                            // with a non-cancel result gets notImplemented.
                            3645 -> {
                                pendingResult.success(data?.extras!!.getString("value"))
                                awaitingResult = false

                                return
                            }
                        }

                        pendingResult.notImplemented()
                        awaitingResult = false
                    }
                }

            } catch (e: Exception) {
                pendingResult.error("Unknown error occurred", null, null)
                awaitingResult = false
            }
        }
    }
}
