/*
 * Downloads text through a child StringHttpLoader. The loader copies this task's request settings,
 * then writes the body string, content type and headers back onto this task.
 */
package app.download

import okhttp3.Response

class StringLoadTask(url: String) : TextDownloadTask(url) {
    /**
     * The settings are copied once here, so changes made to this task after init do not reach the
     * loader.
     */
    override fun doInit() {
        val loader = StringHttpLoader(this, url)
        loader.headers = headers
        loader.manual = manual
        loader.mimeType = mimeType
        loader.userCanRetryAfterError = userCanRetryAfterError
        loader.userCanCancel = userCanCancel
        add(loader)
    }

    class StringHttpLoader(private val task: TextDownloadTask, url: String) : HttpGetDataTask(url) {
        override fun handleResponse(response: Response) {

            task.apply {
                responseContentType = this@StringHttpLoader.responseContentType
                responseHeaders = this@StringHttpLoader.responseHeaders
                // string() reads the whole body into memory. It has to happen here, because the
                // response is closed once handleResponse returns.
                text = checkNotNull(response.body).string()
            }
        }
    }
}
