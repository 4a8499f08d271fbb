/*
 * Answers Flutter method calls. "login" stores the pending result on the activity, marks the
 * activity as awaiting, and starts TikTokActivity for a result with the scopes and language
 * arguments. Any other method answers notImplemented.
 */
package helpers

import android.content.Intent

import com.almenix.apps.creators.MainActivity
import com.almenix.apps.creators.TikTokActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TikTokHandler(private val activity: MainActivity): MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "login" -> {
                // onMethodCall never answers the login result itself; it is left on the activity,
                // so a second login replaces the result of the first.
                activity.pendingResult = result
                activity.awaitingResult = true

                activity.startActivityForResult(
                        Intent(activity, TikTokActivity::class.java).apply {
                            // A missing argument is put as a null extra.
                            putExtra("scopes", call.argument<String>("scopes"))
                            putExtra("language", call.argument<String>("language"))
                        },
                        3645
                )
            }
            else -> result.notImplemented()
        }
    }
}
