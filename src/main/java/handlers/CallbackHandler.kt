package handlers

import download.FileDownloadTask
import java.io.File
import model.Model
import model.ModelRegistry

// Hands the built model and its rule file to the task.
class CallbackHandler(
    private val taskInfo: ModelRegistry.TaskInfo,
    private val model: Model,
    private val kind: Int
) : FileDownloadTask.Callback {
    override fun onComplete(file: File) {
        // Runs on the download thread; both fields are volatile, so other threads see the new
        // values.
        taskInfo.ruleFile = file
        taskInfo.model = model
    }
}
