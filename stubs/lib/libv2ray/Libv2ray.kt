// Stand-in for the proxy engine's library (libv2ray), which is not served: it gives a version,
// passes text through decrypt unchanged, measures a server by really opening a TCP connection to
// it, and keeps the core's running state. It routes no traffic.
package libv2ray

import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

/**
 * startLoop only records the config, and measureOutboundDelay ignores its url, timing a bare TCP
 * connect with a 5 s timeout instead of a request through the outbound.
 */
object Libv2ray {
    @Volatile
    var runningConfig: String? = null
        private set

    fun getLibraryVersion() = "standin-1.0"

    fun decrypt(text: String?) = text

    /** Milliseconds (rounded up) to open a TCP connection to the outbound's server, or -1. */
    fun measureOutboundDelay(outbound: String, url: String): Long = try {
        val server = findServer(JSONObject(outbound))!!
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(server.first, server.second), 5000) }
        (System.nanoTime() - start + 999_999) / 1_000_000
    } catch (e: Exception) {
        -1L
    }

    /** The first address (or host) and port found in the outbound, depth first. */
    private fun findServer(node: Any?): Pair<String, Int>? = when (node) {
        is JSONObject -> {
            val host = node.optString("address", node.optString("host"))
            if (host.isNotEmpty() && node.has("port")) host to node.getInt("port")
            else node.keys().asSequence().firstNotNullOfOrNull { findServer(node.get(it)) }
        }
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { findServer(node.get(it)) }
        else -> null
    }

    fun startLoop(config: String) {
        runningConfig = config
    }

    fun stopLoop() {
        runningConfig = null
    }
}
