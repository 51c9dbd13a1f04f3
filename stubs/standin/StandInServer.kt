// Stand-in for the outside servers this app talks to: the ad-config server (GET /app/getAds) and
// the store listing page read by the update check (GET /store/apps/details?id=<package>). A small
// HTTP server on this machine that answers from files in a data folder (stubs/standin-data/):
// /app/getAds -> app/getAds.json, /store/apps/details -> store/listing.html, any other path ->
// the file of that name, else 404. Query strings are ignored.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object StandInServer {
    private val routes = mapOf("/app/getAds" to "app/getAds.json", "/store/apps/details" to "store/listing.html")
    private var server: HttpServer? = null

    /** Starts serving [dataDir] on localhost:[port] (0 picks a free port); returns the port. */
    @Synchronized
    fun start(port: Int = 18089, dataDir: File): Int {
        stop()
        val root = dataDir.canonicalFile
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                val file = File(root, routes[path] ?: path.trimStart('/')).canonicalFile
                val found = file.isFile && file.path.startsWith(root.path + File.separator)
                val body = if (found) file.readBytes() else "Not found".toByteArray()
                it.responseHeaders.add("Content-Type", when (file.extension) {
                    "json" -> "application/json; charset=utf-8"
                    "html" -> "text/html; charset=utf-8"
                    else -> "application/octet-stream"
                })
                it.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
