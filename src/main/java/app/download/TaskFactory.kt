/*
 * Maps each kind of HTTP work to one concrete task class and returns it as its abstract base, so
 * callers depend only on DownloadTask, BinaryDownloadTask, TextDownloadTask, UploadTask or
 * TextTask.
 */
package app.download

object TaskFactory {
    fun createFileDownload(url: String, destinationPath: String): DownloadTask {
        return FileDownloadTask(url, destinationPath)
    }

    fun createBytesDownload(url: String): BinaryDownloadTask {
        return BytesDownloadTask(url)
    }

    fun createStreamTask(url: String): TextDownloadTask {
        return StringLoadTask(url)
    }

    fun createFileListTask(url: String): UploadTask {
        return MultipartUploadTask(url)
    }

    fun createTextTask(url: String, text: String): TextTask {
        return PostTextTask(url, text)
    }
}
