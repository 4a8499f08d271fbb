package setup

import io.flutter.embedding.engine.FlutterEngine

object EngineSetup {
    fun configure(flutterEngine: FlutterEngine) {
    }
}
