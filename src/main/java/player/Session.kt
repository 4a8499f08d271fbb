/*
 * Holds what a player session is built from: the data-class session itself, a factory interface
 * that builds one from a config and an id, and a host that supplies the other values.
 */
package player

import android.os.Looper

import playback.PositionSource

data class Session(
    val messageSender: Any,
    val sessionId: Long,
    val timeline: Any,
    val position: Long,
    val clock: Any,
    val config: SessionConfig,
    val looper: Looper
) {
    fun interface Factory {
        fun buildSession(config: SessionConfig, sessionId: Long): Session
    }
}

class SessionConfig

class SessionHost(
    val messageSender: Any,
    val timeline: Any,
    val positionSource: PositionSource,
    val clock: Any,
    val looper: Looper
)
