package com.talberix

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.talberix.stubs.ShadowTrafficStats
import com.talberix.stubs.ShadowVpnServiceBuilder
import com.talberix.vpn.ConfigProvisioner
import com.talberix.vpn.TalbeRixService
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** Jobs 2, 3, 11 and 12: connect, disconnect and the tunnel's metrics, through the module. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest : PanelHostTest() {
    /**
     * Provisioning writes this file and the service reads it; the tests read it back and edit it
     * directly.
     */
    private val configFile = File(app.filesDir, "singbox_config.json")

    /** Answers the VPN consent dialog at once, as the user would. */
    class ConsentActivity : Activity() {
        // Calls answer right away instead of showing a dialog, so the result reaches the module
        // while connect is still running.
        override fun startActivityForResult(intent: Intent, requestCode: Int) = answer(this, requestCode)

        companion object {
            // lateinit: it must be set before any connect reaches this activity, or reading it
            // throws.
            lateinit var answer: (Activity, Int) -> Unit
        }
    }

    /**
     * Each event is recorded as "name json"; cutting at the first space leaves the payload, from
     * which only the state is kept.
     */
    private fun states() = host.events.map { JSONObject(it.substringAfter(' ')).getString("state") }

    /**
     * The message of the most recent event.
     */
    private fun message() = JSONObject(host.events.last().substringAfter(' ')).getString("message")

    @Test
    fun connectAsksForConsentFirst() {
        // A non-null prepare result means consent is still missing, so every connect in this test
        // goes through the dialog path.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        // No activity is resumed yet, so connect is rejected with the open-app text, which value
        // holds for a rejection.
        assertEquals(app.getString(R.string.vpn_permission_open_app), host.call("connect", "direct", "auto").value)
        host.onHostResume(Robolectric.buildActivity(ConsentActivity::class.java).setup().get())
        ConsentActivity.answer = { activity, code -> host.onActivityResult(activity, code, Activity.RESULT_CANCELED, null) }
        // A cancelled dialog is a rejection, and nothing is provisioned, as the missing config
        // file shows.
        assertEquals(app.getString(R.string.vpn_permission_required), host.call("connect", "direct", "auto").value)
        assertFalse(configFile.exists())
        ConsentActivity.answer = { activity, code -> host.onActivityResult(activity, code, Activity.RESULT_OK, null) }
        // Only the accepted dialog starts a tunnel; the two refused attempts added no state
        // events.
        assertEquals(true, host.call("connect", "direct", "auto").value)
        assertEquals(listOf("connecting", "connected"), states())
    }

    @Test
    fun connectStartsTheTunnelFromStoredSettings() {
        // Only one of the two chosen apps is installed, so org.example.gone is missing from the
        // device when the tunnel starts.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.bank" })
        host.call("updateSettings", """{"killSwitch":true,"splitTunnel":true,"splitTunnelApps":["org.example.bank","org.example.gone"]}""")
        assertEquals(true, host.call("connect", "direct", "node 1").value)
        assertEquals(listOf("connecting", "connected"), states())
        assertEquals("connected", host.call("getState").value)

        val config = JSONObject(configFile.readText())
        assertEquals("direct", config.getJSONObject("route").getString("final"))
        assertEquals("127.0.0.1", config.getJSONArray("outbounds").getJSONObject(0).getString("override_address"))
        val tunInbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertTrue(tunInbound.getBoolean("strict_route"))
        assertEquals("org.example.bank", tunInbound.getJSONArray("exclude_package").getString(0))

        // established is filled in when the service builds its tun; the !! makes the test fail if
        // no tun was built.
        val tun = ShadowVpnServiceBuilder.established!!
        // The tun gets one IPv4 and one IPv6 address, MTU 1280, default routes for both families
        // and a single DNS server.
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        // An app uninstalled since it was chosen is left out of the tun, not a failed start.
        assertEquals(listOf("org.example.bank", app.packageName), tun.disallowedApps)
    }

    @Test
    fun aSecondStartWhileConnectingStartsNoSecondTunnel() {
        ConfigProvisioner.provision(app, "direct", "auto")
        val service = Robolectric.buildService(TalbeRixService::class.java).create()
        // Reads the service's private executor by reflection so the test can block it.
        val worker = ReflectionHelpers.getField<ExecutorService>(service.get(), "executor")
        // The latch keeps the worker busy, so both start commands queue up before either of them
        // runs; a single connecting/connected pair afterwards shows the second start opened no
        // tunnel.
        val connecting = CountDownLatch(1)
        worker.execute { connecting.await() }
        service.startCommand(0, 1).startCommand(0, 2)
        connecting.countDown()
        service.withIntent(Intent().setAction(TalbeRixService.ACTION_STOP)).startCommand(0, 3)
        // Waits up to 30 seconds for everything queued on the worker, then idles the host so the
        // events get recorded.
        worker.submit {}.get(30, TimeUnit.SECONDS)
        host.idle()
        assertEquals(listOf("connecting", "connected", "idle"), states())
    }

    /** Wi-Fi is the default network; cellular, metered, is up too and changes. */
    @Test
    fun theTunnelKeepsToTheDefaultNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = connectivity.activeNetwork!!
        // Network id 2 keeps the cellular network apart from the Wi-Fi one.
        val cellular = ShadowNetwork.newInstance(2)
        // Gives a network the interface name "lo", one transport and the listed capabilities.
        fun network(network: Network, transport: Int, vararg capabilities: Int) {
            shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            capabilities.forEach { shadowOf(caps).addCapability(it) }
            shadowOf(connectivity).setNetworkCapabilities(network, caps)
        }
        // These capabilities mark a usable network that is not a VPN; only Wi-Fi also gets
        // NOT_METERED, so cellular counts as metered.
        val online = intArrayOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        )
        network(wifi, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_METERED, *online)
        host.call("connect", "direct", "auto")
        // Cellular is set up only after connect, as a change while the tunnel runs.
        network(cellular, NetworkCapabilities.TRANSPORT_CELLULAR, *online)
        host.idle()
        // Keeps only the "default interface" lines that the tunnel logs under the SingBox tag.
        val reported = ShadowLog.getLogsForTag("SingBox").map { it.msg }.filter { it.startsWith("default interface") }
        // Only the latest report is checked, so a report written after the cellular change must
        // match as well.
        assertEquals("default interface: lo (1)", reported.last())
    }

    @Test
    fun disconnectEndsInIdleOnce() {
        host.call("connect", "direct", "auto")
        host.call("disconnect")
        assertEquals(listOf("connecting", "connected", "idle"), states())
        // After the stop, the host holds no service.
        assertEquals(null, host.service)
        // A second disconnect with nothing running adds no further state event.
        host.call("disconnect")
        assertEquals(listOf("connecting", "connected", "idle"), states())
    }

    @Test
    fun revokedPermissionEndsInIdle() {
        host.call("connect", "direct", "auto")
        // Revokes the VPN permission while connected; after idling, exactly one idle event follows
        // and getState agrees.
        host.revoke()
        host.idle()
        assertEquals(listOf("connecting", "connected", "idle"), states())
        assertEquals("idle", host.call("getState").value)
    }

    @Test
    fun missingOrRejectedConfigEndsInError() {
        // With no config file the start ends in error with the config-missing text, right after
        // connecting.
        host.startForegroundService(Intent(app, TalbeRixService::class.java))
        host.call("getState")
        assertEquals(listOf("connecting", "error"), states())
        assertEquals(app.getString(R.string.vpn_error_config_missing), message())

        // A config with only a socks inbound fails at start: the message is start-failed and no
        // service is left running.
        configFile.writeText("""{"inbounds":[{"type":"socks","listen_port":10809}]}""")
        host.startForegroundService(Intent(app, TalbeRixService::class.java))
        host.call("getState")
        assertEquals(app.getString(R.string.vpn_error_start_failed), message())
        assertEquals(null, host.service)
    }

    @Test
    fun latencyIsMeasuredThroughTheMetricsInbound() {
        // -1 before any tunnel is up.
        assertEquals(-1, host.call("measureLatency").value)
        host.call("connect", "direct", "auto")
        assertTrue(host.call("measureLatency").value as Int >= 0)

        val config = JSONObject(configFile.readText())
        // Breaks the password of the first user on the second inbound, so the probe through that
        // inbound fails and gives -1 again.
        config.getJSONArray("inbounds").getJSONObject(1).getJSONArray("users").getJSONObject(0).put("password", "wrong")
        configFile.writeText(config.toString())
        assertEquals(-1, host.call("measureLatency").value)
    }

    @Test
    fun trafficCarriesSessionDeltasWhileConnected() {
        ShadowTrafficStats.receivedBytes = 1_000
        ShadowTrafficStats.sentBytes = 400
        // With no tunnel, only the totals are reported.
        assertEquals("""{"receivedBytes":1000,"sentBytes":400}""", host.call("getTrafficCounters").value)
        host.call("connect", "direct", "auto")
        ShadowTrafficStats.receivedBytes = 1_500
        ShadowTrafficStats.sentBytes = 700
        val session = JSONObject(host.call("getTrafficCounters").value as String)
        // The session values are the differences since connect: 1500 - 1000 = 500 received and 700
        // - 400 = 300 sent.
        assertEquals(500, session.getLong("sessionReceivedBytes"))
        assertEquals(300, session.getLong("sessionSentBytes"))
        host.call("disconnect")
        // After disconnect only the totals come back again.
        assertEquals("""{"receivedBytes":1500,"sentBytes":700}""", host.call("getTrafficCounters").value)
        // -1 is TrafficStats' "unsupported" value; the counters then resolve to null.
        ShadowTrafficStats.receivedBytes = -1
        assertEquals(null, host.call("getTrafficCounters").value)
    }
}
