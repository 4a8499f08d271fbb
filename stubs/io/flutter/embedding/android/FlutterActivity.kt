// Stand-in for Flutter's FlutterActivity (Flutter's engine is not served by any registry here):
// it makes a FlutterEngine in onCreate, hands it to configureFlutterEngine and keeps it for callers.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /**
     * Throws before onCreate; Flutter gives null.
     */
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
