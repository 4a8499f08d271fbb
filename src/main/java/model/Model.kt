/*
 * Holds model weights as flat float tensors, maps file weight names to model names, and tracks the
 * model and rule file of each task.
 */
package model

import java.io.File

class Tensor(val shape: IntArray) {
    /**
     * The element count is the product of the shape: [2, 3] gives 6 floats, and an empty shape
     * gives 1.
     */
    val data = FloatArray(shape.fold(1) { count, dimension -> count * dimension })
}

class Model(val weights: Map<String, Tensor>, config: Any?) {
    companion object {
        // Weight names in the file and the model's names for them.
        val keyMapping = mapOf(
            "embedding.weight" to "embed.weight",
            "dense1.weight" to "fc1.weight",
            "dense1.bias" to "fc1.bias",
            "dense2.weight" to "fc2.weight",
            "dense2.bias" to "fc2.bias"
        )
    }
}

object ModelManager {
    /**
     * Each call recreates the directory under the JVM temp dir if it is missing; mkdirs' result is
     * ignored.
     */
    fun getRuleDir(): File = File(System.getProperty("java.io.tmpdir"), "model_rules").apply { mkdirs() }
}

class ModelRegistry {
    class TaskInfo(val useCase: String, val version: Int, val ruleUri: String?) {
        @Volatile var model: Model? = null
        @Volatile var ruleFile: File? = null
    }
}
