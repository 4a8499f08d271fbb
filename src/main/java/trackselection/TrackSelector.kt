/*
 * Declares track-selection types: per-group track info made from a presentation index, a group,
 * its index, parameters and a storage requirement, and a factory that makes a list of such infos.
 */
package trackselection

import media.TrackGroup

class TrackSelector {
    class Parameters

    data class GroupTrackInfo(
        val presentationIndex: Int,
        val group: TrackGroup,
        val groupIndex: Int,
        val parameters: Parameters,
        val storageRequirement: Int
    )

    class TrackInfo {
        fun interface Factory {
            fun create(
                presentationIndex: Int,
                periodTracksGroupArray: TrackGroup,
                internalGroupStorageRequirements: IntArray
            ): List<*>
        }
    }
}
