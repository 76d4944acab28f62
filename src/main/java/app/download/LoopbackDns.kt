package app.download

import okhttp3.Dns
import java.net.InetAddress

/**
 * Names under "localhost" are the loopback address (RFC 6761), so the servers' hosts under a
 * local root domain reach a local server; other names go to the system resolver.
 */
object LoopbackDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname == "localhost" || hostname.endsWith(".localhost")) {
            return listOf(InetAddress.getLoopbackAddress())
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}
