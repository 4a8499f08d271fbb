/*
 * Checks whether an app is installed by asking the package manager for its package info. The two
 * subclasses each fix the package name that is looked up.
 */
package appcheck

import android.app.Activity
import android.content.pm.PackageManager

// Tells whether a TikTok app is installed, by its package name.
open class AppCheck(private val activity: Activity, private val appPackageName: String) {
    fun isSupported(): Boolean = try {
        // Flags 0 asks for no extra fields, since only whether the lookup succeeds matters; a
        // missing package throws and so yields false.
        activity.packageManager.getPackageInfo(appPackageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun packageName(): String = appPackageName
}

class PrimaryAppCheck(activity: Activity): AppCheck(activity, "com.zhiliaoapp.musically")

class FallbackAppCheck(activity: Activity): AppCheck(activity, "com.ss.android.ugc.trill")
