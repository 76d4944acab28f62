/*
 * Maps each file operation to its concrete task class, so callers depend only on the returned task
 * types for loading bytes, saving bytes, saving text and deleting.
 */
package rs.lib.mp.file

public object FileOperationFactory {
    public fun createLoadTask(path: String): ByteFileTask {
        return BinaryFileLoadTask(path);
    }

    public fun createSaveBytesTask(path: String, data: ByteArray): FileSaveBytesTask {
        return BinaryFileSaveTask(path, data);
    }

    public fun createDeleteTask(path: String): TextFileTask {
        return DeleteFileTask(path);
    }

    public fun createSaveTextTask(path: String, text: String): FileSaveTextTask {
        return TextFileSaveTask(path, text);
    }


}
