package download

import java.io.File
import java.net.URL
import kotlin.concurrent.thread

// Copies the URI's content to the file on a background thread, then hands the file to the
// callback; a failed copy calls nothing.
class FileDownloadTask(private val uri: String, private val file: File, private val callback: Callback) {
    fun interface Callback {
        fun onComplete(file: File)
    }

    fun execute() {
        thread {
            try {
                // Both streams close even when the copy throws; a partly written file can stay on
                // disk.
                URL(uri).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                return@thread
            }
            // Runs on the background thread, not on the caller's.
            callback.onComplete(file)
        }
    }
}
