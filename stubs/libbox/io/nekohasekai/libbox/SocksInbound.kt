/*
 * Part of the libbox stand-in (see Libbox.kt): a config's socks inbound, served while the box
 * runs. SOCKS5 (RFC 1928) with username/password auth (RFC 1929) against the inbound's users;
 * CONNECT is relayed through the config's direct outbound, to its override_address and
 * override_port where it names them.
 */
package io.nekohasekai.libbox

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

internal class SocksInbound(inbound: JSONObject, private val direct: JSONObject?) {
    private val users = objects(inbound.optJSONArray("users"))
        .associate { it.optString("username") to it.optString("password") }
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("listen_port")))
    }

    init {
        thread(isDaemon = true, name = "socks-${server.localPort}") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    fun close() = server.close()

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        // Only SOCKS5 is served here: any other version byte closes the connection without a
        // reply, whereas sing-box's socks inbound also accepts SOCKS4 and SOCKS4a.
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also(input::readFully)
        val method = if (users.isEmpty()) 0x00 else 0x02
        if (method.toByte() !in methods) return output.write(byteArrayOf(5, 0xFF.toByte()))
        output.write(byteArrayOf(5, method.toByte()))
        if (method == 0x02) {
            input.readUnsignedByte() // sub-negotiation version
            val username = String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            val password = String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            val accepted = users[username] == password
            output.write(byteArrayOf(1, if (accepted) 0 else 1))
            if (!accepted) return
        }
        input.readUnsignedByte() // version
        val command = input.readUnsignedByte()
        input.readUnsignedByte() // reserved
        val host = when (input.readUnsignedByte()) {
            0x01 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
            0x04 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
            0x03 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            else -> return reply(output, 0x08)
        }
        val port = input.readUnsignedShort()
        // Only CONNECT (0x01) is relayed; UDP ASSOCIATE, which sing-box's socks inbound supports,
        // is answered here with 0x07, command not supported.
        if (command != 0x01) return reply(output, 0x07)
        // No direct outbound: the rule set allows nothing.
        if (direct == null) return reply(output, 0x02)
        // Each CONNECT goes straight to the direct outbound without the route rules that sing-box
        // would apply.
        val upstream = try {
            Socket(direct.optString("override_address", host), direct.optInt("override_port", port))
        } catch (_: IOException) {
            return reply(output, 0x05)
        }
        upstream.use {
            reply(output, 0x00)
            thread(isDaemon = true) { copy(input, upstream.getOutputStream()) }
            copy(upstream.getInputStream(), output)
        }
    }

    private fun reply(output: OutputStream, code: Int) =
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

    private fun copy(from: InputStream, to: OutputStream) {
        try {
            from.copyTo(to)
        } catch (_: IOException) {
        }
    }
}
