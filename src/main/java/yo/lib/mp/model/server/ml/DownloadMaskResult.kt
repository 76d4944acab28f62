package yo.lib.mp.model.server.ml

/**
 * One server answer: the mask when inference is done, otherwise the task status.
 */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null

    override fun toString(): String {
        return "maskBytes=${maskBytes?.size}, taskStatus=$taskStatus"
    }
}
