// STAND-IN for the app's backend (the real one is a server that runs agents on other machines and
// writes their results into Firestore). A plain HTTP server on 127.0.0.1 that answers the paths
// data/Api.kt calls and writes the in-memory Firestore stand-in the way the backend would.
package backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object Backend {
    @Volatile private var base: String? = null

    /** Starts the server once, on a free port; returns the address Api should use. */
    @Synchronized
    fun start(): String {
        base?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.start()
        return "http://127.0.0.1:${server.address.port}/api/v1".also { base = it }
    }
}
