package yo.lib.mp.model.server

/**
 * Query parameters added to every request of a server, in the order they were set. A null value
 * is sent as a bare flag.
 */
class ServerParams {
    private val map = LinkedHashMap<String, String?>()

    fun setParam(name: String, value: String?) {
        map[name] = value
    }

    fun getParam(name: String): String? = map[name]

    operator fun get(name: String): String? = map[name]

    fun keys(): Set<String> = map.keys
}
