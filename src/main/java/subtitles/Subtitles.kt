/*
 * Encodes cue lists into sample bytes, and keeps the extractor's samples, its output samples and a
 * pending seek time.
 */
package subtitles

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class CuesWithTiming(val cues: List<String>, val startTimeUs: Long, val durationUs: Long)

class SubtitleExtractor {
    class Sample(val timeUs: Long, val data: ByteArray)

    // Encodes the cue texts and their duration into the bytes of a sample.
    class Encoder {
        fun encode(cues: List<String>, durationUs: Long): ByteArray {
            val bytes = ByteArrayOutputStream()
            // The layout is an 8-byte big-endian duration, a 4-byte cue count, then each cue as a
            // 2-byte length and modified UTF-8: ["late"] with 500 gives 8 + 4 + 6 = 18 bytes.
            DataOutputStream(bytes).use { out ->
                out.writeLong(durationUs)
                out.writeInt(cues.size)
                cues.forEach { out.writeUTF(it) }
            }
            // use closes the stream before the bytes are read.
            return bytes.toByteArray()
        }
    }

    val encoder = Encoder()
    val samples = ArrayList<Sample>()
    val output = ArrayList<Sample>()

    // Long.MIN_VALUE + 1: no seek pending.
    var seekTimeUs = -9223372036854775807L

    fun writeToOutput(sample: Sample) {
        output.add(sample)
    }
}
