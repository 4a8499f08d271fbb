package playback

interface PositionSource {
    fun currentPosition(): Long

    fun interface PositionMapper {
        fun map(positionUs: Long): Long
    }
}

// Keeps the position it was last given, relative to its start offset.
class PositionTracker(private val startOffsetUs: Long) : PositionSource {
    var positionUs = 0L

    /**
     * With a start offset of 100, a position of 350 becomes 250.
     */
    fun convert(positionUs: Long): Long = positionUs - startOffsetUs

    override fun currentPosition(): Long = convert(positionUs)
}
