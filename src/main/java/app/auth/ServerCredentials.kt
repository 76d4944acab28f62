/*
 * Holds one process-wide set of server credentials; setCredentials replaces all three values
 * together, and only login and password can be read outside.
 */
package app.auth

object ServerCredentials {
    private var baseUrl: String? = null
    var login: String? = null
        private set
    var password: String? = null
        private set

    fun setCredentials(baseUrl: String, login: String, password: String) {
        this.baseUrl = baseUrl
        this.login = login
        this.password = password
    }
}
