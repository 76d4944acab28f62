package yo.lib.mp.model.server

import yo.lib.mp.model.YoModel

/**
 * The app's weather and location servers. Each is a host under YoModel's root domain, so runs
 * and tests reach a local server by changing that domain only.
 */
object YoServer {
    /**
     * Protocol version the server answers with; 0 means none was set.
     */
    @JvmStatic
    var version = 0

    @JvmStatic
    var params = ServerParams()
        private set

    @JvmStatic
    var clientId: String = ""
        private set

    private var serverName: String = YoModel.SERVER_NAME1

    private var locationServerName: String = YoModel.LOCATION_SERVER_NAME1

    const val mlUrlScheme = "http://"

    /**
     * Starts a new server instance: the params of the previous one are dropped.
     */
    @JvmStatic
    fun instantiate(serverName: String, clientId: String) {
        this.serverName = serverName
        this.clientId = clientId
        params = ServerParams()
    }

    @JvmStatic
    fun getServerName(): String = serverName

    @JvmStatic
    fun setServerName(value: String) {
        serverName = value
    }

    @JvmStatic
    fun setLocationServerName(value: String) {
        locationServerName = value
    }

    @JvmStatic
    fun getServerUrl(): String = "http://" + serverName + "." + YoModel.rootDomain

    @JvmStatic
    fun getServerScriptUrl(): String = getServerUrl() + "/weather"

    @JvmStatic
    fun getLocationServerUrl(): String = "http://" + locationServerName + "." + YoModel.rootDomain

    /**
     * The world (location info) request with the server params; callers append the location.
     */
    @JvmStatic
    fun formatBaseUrlForWorldRequest(): StringBuilder {
        val b = StringBuilder(getServerUrl())
        b.append("/world?request=location")
        for (name in params.keys()) {
            val value = params[name]
            b.append("&").append(name)
            if (value != null) b.append("=").append(value)
        }
        if (version != 0) b.append("&version=").append(version)
        return b
    }

    /**
     * "&cid=..." for a known client id, else an empty string.
     */
    @JvmStatic
    fun formatClientIdPostfix(): String = if (clientId == "") "" else "&cid=$clientId"
}
