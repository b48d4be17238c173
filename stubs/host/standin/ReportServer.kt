// Stand-in for the report server at Network's base URL, which these machines can't reach: a small
// HTTP server on this machine (127.0.0.1). get-token issues a fresh token; any other action reads
// the client info posted and answers ServerResponse's fields from it.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

object ReportServer {
    /** The newest app version this server knows. */
    const val LATEST = "1.0"

    /** Starts the server once and points the app's dcc.server.url setting at it. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v0/") { exchange ->
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                exchange.close()
                return@createContext
            }
            val action = exchange.requestURI.path.removePrefix("/api/v0/")
            val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            val answer = JsonObject()
            if (action == "get-token") {
                answer.addProperty("token", UUID.randomUUID().toString())
            } else {
                val version = request.getAsJsonObject("app")?.get("ver")?.asString
                answer.addProperty("result", if (version == LATEST) "current" else "outdated")
                answer.addProperty("latest", LATEST)
                answer.addProperty("msg", if (version == LATEST) "App $version is up to date" else "Update to $LATEST")
            }
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/api/v0/".also { System.setProperty("dcc.server.url", it) }
    }
}
