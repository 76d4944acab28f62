/*
 * Downloads a URL fully into memory: the task runs one HttpGetDataTask subtask, which copies the
 * host's settings and writes response headers, content type and body bytes back onto the host
 * task.
 */
package app.download

import okhttp3.Response

class BytesDownloadTask(url: String): BinaryDownloadTask(url) {
    override fun doInit() {
        val task = BytesDownloadSubtask(this, url)
        task.headers = headers
        task.manual = manual
        task.mimeType = mimeType
        task.data = data
        add(task)
    }

    class BytesDownloadSubtask(private val host: BinaryDownloadTask, url: String) : HttpGetDataTask(url) {
        override fun handleResponse(response: Response) {
            host.responseContentType = responseContentType
            host.responseHeaders = responseHeaders
            // With no response body, bytes stays null and data is not processed.
            val bytes = response.body?.byteStream()?.let { inputStream ->
                inputStream.readBytes()
            }
            host.bytes = bytes
            host.bytes?.let {
                data?.process(it)
            }

        }
    }
}
