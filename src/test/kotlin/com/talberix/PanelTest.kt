package com.talberix

import com.talberix.stubs.panelHttps
import com.talberix.stubs.respond
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 (provisioning), 5, 6, 7 and 8: the panel API, through the module. */
@RunWith(RobolectricTestRunner::class)
class PanelTest : PanelHostTest() {

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private fun token() = app.getSharedPreferences("talberix", 0).getString("device_token", null)

    private fun storeToken(token: String) =
        app.getSharedPreferences("talberix", 0).edit().putString("device_token", token).commit()

    /** A panel of the test's own that answers [configCode] to every config fetch; returns the paths asked. */
    private fun ownPanel(configCode: Int): List<String> {
        // Closes the current panel so this test's server answers, and stores the new one in panel
        // so that @After closes it.
        panel?.close()
        val asked = CopyOnWriteArrayList<String>()
        val server = panelHttps { exchange ->
            asked += exchange.requestURI.path
            if (exchange.requestURI.path == "/api/devices/register") {
                // Registration answers 201 with a token numbered by how many requests came before
                // it.
                respond(exchange, 201, """{"token":"fresh-${asked.size}"}""")
            } else {
                // Every other path answers configCode with an empty body.
                respond(exchange, configCode, "")
            }
        }
        panel = AutoCloseable { server.stop(0) }
        return asked
    }

    @Test
    fun storedTokenIsReusedAndAStaleOneReplaced() {
        // A second connect keeps the same token, so the stored token is reused.
        assertEquals(true, host.call("connect", "direct", "auto").value)
        val first = token()
        host.call("disconnect")
        assertEquals(true, host.call("connect", "direct", "auto").value)
        assertEquals(first, token())
        host.call("disconnect")

        // A token the panel does not know is replaced after connect.
        storeToken("stale")
        assertEquals(true, host.call("connect", "direct", "auto").value)
        assertNotEquals("stale", token())
    }

    @Test
    fun notFoundReRegistersOnceAndForbiddenNever() {
        storeToken("old")
        // A 404 on the config leads to one register and one retry; a second 404 ends in the
        // not-authorized error rather than a loop.
        val asked = ownPanel(404)
        val notFound = host.call("connect", "direct", "auto")
        assertEquals(app.getString(R.string.vpn_error_device_not_authorized), notFound.value)
        assertEquals(listOf("/api/connection/config", "/api/devices/register", "/api/connection/config"), asked)

        // A 403 is rejected with E_NOT_AUTHORIZED and sends no register request.
        val forbidden = ownPanel(403)
        assertEquals(TalbeRixModule.E_NOT_AUTHORIZED, host.call("connect", "direct", "auto").code)
        assertEquals(listOf("/api/connection/config"), forbidden)

        // A 500 gives the config-load-failed text.
        ownPanel(500)
        assertEquals(app.getString(R.string.vpn_error_config_load_failed), host.call("connect", "direct", "auto").value)
    }

    @Test
    fun failedRequestGivesTheNetworkMessage() {
        // With no panel at all the message is server-unreachable; with the device offline it is
        // no-network.
        panel?.close()
        panel = null
        assertEquals(app.getString(R.string.vpn_error_server_unreachable), host.call("connect", "direct", "auto").value)
        host.setNetwork(internet = false)
        assertEquals(app.getString(R.string.vpn_error_no_network), host.call("connect", "direct", "auto").value)
    }

    @Test
    fun deviceStatusAndRedeem() {
        // The same code resolves null the first time and an error the second; deviceStatus reports
        // the stored device identifier.
        assertEquals(null, host.call("redeemAccessCode", "GIFT-1").value)
        val status = JSONObject(host.call("deviceStatus").value as String)
        assertEquals(app.getSharedPreferences("talberix", 0).getString("device_identifier", null), status.getString("deviceIdentifier"))
        assertEquals("""{"error":"Access code \"GIFT-1\" is not valid"}""", host.call("redeemAccessCode", "GIFT-1").value)
    }

    @Test
    fun accountRegisterLoginAndLogout() {
        // Registering answers with the username, a taken name gives an error, and the account
        // shows up in deviceStatus.
        assertEquals("alice", JSONObject(host.call("registerAccount", "alice", "s3cret", "").value as String).getString("username"))
        assertEquals("""{"error":"Username \"alice\" is taken"}""", host.call("registerAccount", "alice", "other", "a@example.org").value)
        assertEquals("alice", JSONObject(host.call("deviceStatus").value as String).getString("account"))

        val before = token()
        // A wrong login leaves the token as it was; a good one stores the token the panel
        // returned.
        assertEquals("""{"error":"Wrong username or password"}""", host.call("login", "alice", "wrong").value)
        assertEquals(before, token())
        val login = JSONObject(host.call("login", "alice", "s3cret").value as String)
        assertEquals(login.getString("token"), token())

        // After logout, deviceStatus reports the account as JSON null.
        assertEquals("""{"loggedOut":true}""", host.call("logout").value)
        assertEquals(JSONObject.NULL, JSONObject(host.call("deviceStatus").value as String).get("account"))
    }

    @Test
    fun apiRequestPassesAnswersOn() {
        // Panel errors come back as resolved JSON, not rejections; the devices/me call made before
        // deviceStatus is answered with an unknown-token error.
        assertEquals("""{"error":"Not found"}""", host.call("apiRequest", "GET", "/api/plans", null).value)
        assertEquals("""{"error":"Unknown device token"}""", host.call("apiRequest", "GET", "/api/devices/me", null).value)
        host.call("deviceStatus")
        val status = host.call("apiRequest", "POST", "/api/codes/redeem", """{"code":"X"}""")
        assertEquals("""{"error":"Access code \"X\" is not valid"}""", status.value)
    }
}
