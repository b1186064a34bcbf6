package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for the program's weather, landscape and appdata servers (not rebuilt): a small HTTP
 * server on this machine's loopback address, at a free port, that serves the files it was given
 * in its folder:
 * - /weather?request=R&location=L: weather/<L without "gn:">_<R>.json, with
 *   "Cache-Control: max-age=<maxAgeSec>";
 * - /landscape/<path> and /appdata/<path>: the file at landscape/<path> or appdata/<path>.
 * A missing file answers 404. The program reaches it through the setting YoServer.serverUrl.
 */
class LoopbackServer(val folder: File, var maxAgeSec: Int = 1800) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        http.createContext("/weather") { exchange ->
            val query = parseQuery(exchange.requestURI.rawQuery)
            val location = (query["location"] ?: "").removePrefix("gn:")
            serve(exchange, File(folder, "weather/${location}_${query["request"]}.json"), "max-age=$maxAgeSec")
        }
        for (root in listOf("landscape", "appdata")) {
            http.createContext("/$root/") { exchange ->
                serve(exchange, File(folder, exchange.requestURI.path.removePrefix("/")), null)
            }
        }
    }

    val url: String
        get() = "http://" + http.address.address.hostAddress + ":" + http.address.port

    fun start(): LoopbackServer = also { http.start() }

    fun stop() {
        http.stop(0)
    }

    private fun serve(exchange: HttpExchange, file: File, cacheControl: String?) {
        exchange.use {
            val inside = file.canonicalPath.startsWith(folder.canonicalPath + File.separator)
            if (!inside || !file.isFile) {
                it.sendResponseHeaders(404, -1)
                return
            }
            val bytes = file.readBytes()
            it.responseHeaders.add("Content-Type", if (file.name.endsWith(".png")) "image/png" else "application/json")
            cacheControl?.let { c -> it.responseHeaders.add("Cache-Control", c) }
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun parseQuery(query: String?): Map<String, String> = query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
        key to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
