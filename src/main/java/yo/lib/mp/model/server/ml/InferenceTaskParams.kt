package yo.lib.mp.model.server.ml

/**
 * Identifies a sky mask inference task started on the server.
 */
class InferenceTaskParams(val fileId: String, val taskId: Long) {
    override fun toString(): String {
        return "taskId=$taskId, fileId=$fileId"
    }
}
