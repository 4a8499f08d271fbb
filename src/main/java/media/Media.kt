/*
 * Declares a player listener with four callbacks, plus empty value types for its arguments; a
 * track group carries only its length.
 */
package media

class Player {
    interface Listener {
        fun onMediaMetadataChanged(mediaMetadata: MediaMetadata)
        fun onDeviceInfoChanged(deviceInfo: DeviceInfo)
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters)
        fun onEvents()
    }
}

class MediaMetadata

class DeviceInfo

class PlaybackParameters

class FlagSet

class TrackGroup(val length: Int)
