/*
 * Stand-in for the VPN panel's HTTP API (https://api.vpn-panel.example), which cannot be had
 * here. It serves the calls ConfigProvisioner makes, over HTTPS on 127.0.0.1:443 with the
 * certificate the build makes (system properties panel.keystore and panel.storepass), and keeps
 * devices and accounts in memory. jdk.net.hosts.file (stubs/panel/hosts) points the panel's name
 * at this machine and the client trusts the certificate through javax.net.ssl.trustStore; the
 * client's address stays as written.
 */
package com.talberix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val PANEL_PORT = 443

/** An HTTPS server on 127.0.0.1:[port] with the panel's certificate, answering through [handler]. */
fun panelHttps(port: Int = PANEL_PORT, handler: (HttpExchange) -> Unit): HttpsServer {
    val password = System.getProperty("panel.storepass").toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        File(System.getProperty("panel.keystore")).inputStream().use { load(it, password) }
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keys, password) }.keyManagers
    val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }
}

fun respond(exchange: HttpExchange, code: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
}

class PanelServer : AutoCloseable {
    private class Device(val identifier: String, val name: String) {
        @Volatile var account: String? = null
    }

    private class Account(val password: String, val email: String?)

    private class Answer(val code: Int, val body: JSONObject)

    /** Device token to device. */
    private val devices = ConcurrentHashMap<String, Device>()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val server = panelHttps { handle(it) }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val answer = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val device = token?.let { devices[it] }
            when (val route = "${exchange.requestMethod} ${exchange.requestURI.path}") {
                "POST /api/devices/register" -> registerDevice(body)
                "POST /api/auth/login" -> login(body)
                "GET /api/connection/config", "GET /api/devices/me", "POST /api/codes/redeem",
                "POST /api/auth/register", "POST /api/auth/logout" ->
                    if (device == null) error(401, "Unknown device token") else forDevice(route, device, body)
                else -> error(404, "Not found")
            }
        } catch (e: JSONException) {
            error(400, "Malformed JSON: ${e.message}")
        }
        respond(exchange, answer.code, answer.body.toString())
    }

    private fun forDevice(route: String, device: Device, body: JSONObject): Answer = when (route) {
        "GET /api/connection/config" -> Answer(200, nodeConfig())
        "GET /api/devices/me" -> Answer(
            200,
            JSONObject()
                .put("deviceIdentifier", device.identifier)
                .put("deviceName", device.name)
                .put("account", device.account ?: JSONObject.NULL),
        )
        // Access codes are purchases: none is valid here.
        "POST /api/codes/redeem" -> error(400, "Access code \"${body.optString("code")}\" is not valid")
        "POST /api/auth/register" -> registerAccount(device, body)
        else -> {
            device.account = null
            Answer(200, JSONObject().put("loggedOut", true))
        }
    }

    private fun registerDevice(body: JSONObject): Answer {
        val identifier = body.optString("deviceIdentifier")
        if (identifier.isBlank()) return error(400, "deviceIdentifier is required")
        return Answer(201, JSONObject().put("token", issueToken(Device(identifier, body.optString("deviceName")))))
    }

    private fun registerAccount(device: Device, body: JSONObject): Answer {
        val username = body.optString("username")
        val password = body.optString("password")
        if (username.isBlank() || password.isBlank()) return error(400, "username and password are required")
        val email = body.optString("email").ifBlank { null }
        if (accounts.putIfAbsent(username, Account(password, email)) != null) {
            return error(409, "Username \"$username\" is taken")
        }
        device.account = username
        return Answer(201, JSONObject().put("username", username).put("email", email ?: JSONObject.NULL))
    }

    private fun login(body: JSONObject): Answer {
        val username = body.optString("username")
        val account = accounts[username]
        if (account == null || account.password != body.optString("password")) {
            return error(401, "Wrong username or password")
        }
        val device = Device(body.optString("deviceIdentifier"), body.optString("deviceName"))
        device.account = username
        return Answer(200, JSONObject().put("token", issueToken(device)).put("username", username))
    }

    /** A new token for [device]; the device's earlier tokens stop working. */
    private fun issueToken(device: Device): String {
        devices.values.removeIf { it.identifier == device.identifier }
        return UUID.randomUUID().toString().also { devices[it] = device }
    }

    /** The node's sing-box config: its direct outbound leads to this machine's panel port. */
    private fun nodeConfig(): JSONObject = JSONObject()
        .put("log", JSONObject().put("level", "warn"))
        .put(
            "outbounds",
            JSONArray().put(
                JSONObject()
                    .put("type", "direct")
                    .put("tag", "direct")
                    .put("override_address", "127.0.0.1")
                    .put("override_port", server.address.port),
            ),
        )
        .put("route", JSONObject().put("final", "direct"))

    private fun error(code: Int, message: String) = Answer(code, JSONObject().put("error", message))
}
