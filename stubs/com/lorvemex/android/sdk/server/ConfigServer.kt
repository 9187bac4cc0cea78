// Stand-in for the scanning SDK's config, script and metrics servers: a local HTTP server on
// 127.0.0.1 that serves <propertyId>/sdk/38/appconfig.json and wrap.js from a folder of stub data
// and keeps the error reports POSTed to /werror.
package com.lorvemex.android.sdk.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class ConfigServer(private val data: File) {
    /** The JSON text of each error report received, in order. */
    val werrors = CopyOnWriteArrayList<String>()

    /** Each request as "METHOD /path STATUS", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** When set, every request is answered 404. */
    @Volatile
    var notFound = false

    private var server: HttpServer? = null
    private var port = 0

    /** The base URL, e.g. http://127.0.0.1:43123/; the port is kept across a stop and a start. */
    val baseUrl get() = "http://127.0.0.1:$port/"

    fun start(): ConfigServer {
        if (server == null) {
            val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            started.createContext("/") { exchange -> exchange.use { answer(it) } }
            started.start()
            port = started.address.port
            server = started
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val segments = path.removePrefix("/").split("/")
        val (status, body) = when {
            notFound -> 404 to ByteArray(0)
            method == "POST" && path == "/werror" -> werror(exchange.requestBody.readBytes())
            method == "GET" && segments.size == 4 && segments[0].isNotEmpty() && segments[1] == "sdk" &&
                segments[2] == "38" && segments[3] in FILES -> {
                val file = File(data, segments[3])
                if (file.isFile) 200 to file.readBytes() else 404 to ByteArray(0)
            }
            else -> 404 to ByteArray(0)
        }
        requests += "$method $path $status"
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    /** The body is Base64 of UTF-8 JSON: the JSON text is kept; a body that is not Base64 gets 400. */
    private fun werror(body: ByteArray): Pair<Int, ByteArray> = try {
        werrors += String(Base64.getDecoder().decode(String(body, Charsets.US_ASCII).trim()), Charsets.UTF_8)
        200 to ByteArray(0)
    } catch (e: IllegalArgumentException) {
        400 to ByteArray(0)
    }

    private companion object {
        val FILES = setOf("appconfig.json", "wrap.js")
    }
}
