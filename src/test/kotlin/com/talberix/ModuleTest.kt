/*
 * Calls the module the way JS does, through JsHost and without a panel, covering the settings
 * merge and rejection, the disclosure flag, state events, unavailable billing, the manifest
 * declarations, notifications and node latency probing. Each test checks the value or the error
 * code that JsHost records for a call.
 */
package com.talberix

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import com.talberix.stubs.JsHost
import com.talberix.stubs.NodeServer
import com.talberix.vpn.TalbeRixService
import com.talberix.vpn.VpnStateBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 4, 9, 10, 13, 14 and 15 through the module, as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets its own JsHost.
     */
    private val host = JsHost(app)

    /**
     * getSettings answers with a JSON string, which is parsed here.
     */
    private fun settings() = JSONObject(host.call("getSettings").value as String)

    @Test
    fun settingsAreReadAndMerged() {
        assertEquals(false, settings().getBoolean("killSwitch"))
        val merged = host.call("updateSettings", """{"killSwitch":true,"splitTunnelApps":["org.example.bank"]}""")
        assertEquals(true, JSONObject(merged.value as String).getBoolean("killSwitch"))
        // A later patch keeps the earlier keys: killSwitch and the app list from the first patch
        // survive, and autoConnect keeps its default of false.
        host.call("updateSettings", """{"splitTunnel":true}""")
        val stored = settings()
        assertEquals(true, stored.getBoolean("killSwitch"))
        assertEquals(true, stored.getBoolean("splitTunnel"))
        assertEquals("org.example.bank", stored.getJSONArray("splitTunnelApps").getString(0))
        assertEquals(false, stored.getBoolean("autoConnect"))
    }

    @Test
    fun badPatchIsRejectedAndWritesNothing() {
        // A string for killSwitch rejects the whole patch, so the valid autoConnect in the same
        // patch is not written either.
        val rejected = host.call("updateSettings", """{"autoConnect":true,"killSwitch":"maybe"}""")
        assertFalse(rejected.resolved)
        assertEquals(TalbeRixModule.E_SETTINGS, rejected.code)
        assertFalse(settings().getBoolean("autoConnect"))
        // Text that does not parse as JSON is rejected too.
        assertFalse(host.call("updateSettings", "not json").resolved)
    }

    @Test
    fun disclosureIsAcceptedAndCleared() {
        assertEquals(false, host.call("hasAcceptedVpnDisclosure").value)
        host.call("acceptVpnDisclosure")
        assertEquals(true, host.call("hasAcceptedVpnDisclosure").value)
        host.call("clearVpnDisclosureAcceptance")
        assertEquals(false, host.call("hasAcceptedVpnDisclosure").value)
    }

    @Test
    fun stateChangesReachJsAsEvents() {
        // idle runs pending work so the event is recorded before it is read; the recorded form is
        // the event name, a space, then the payload.
        VpnStateBus.emit(VpnStateBus.ERROR, "boom")
        host.idle()
        assertEquals("error", host.call("getState").value)
        assertEquals(listOf("""TalbeRixVpnState {"state":"error","message":"boom"}"""), host.events)
        // After invalidate the listener is gone, so the IDLE emit adds no event and the count
        // stays at 1.
        host.module.invalidate()
        VpnStateBus.emit(VpnStateBus.IDLE)
        host.idle()
        assertEquals(1, host.events.size)
    }

    @Test
    fun billingIsNotAvailable() {
        // Billing answers are resolved error JSON rather than rejections, and there are no product
        // ids.
        val unavailable = """{"error":"In-app purchases are not available in this build."}"""
        assertEquals("[]", host.call("getProductIds").value)
        assertEquals(unavailable, host.call("loadProducts", "intro").value)
        assertEquals(unavailable, host.call("queryPurchases").value)
        assertEquals(unavailable, host.call("acknowledge", "token-1").value)
    }

    @Test
    fun appIsDeclaredToAndroid() {
        val packages = app.packageManager
        // The launcher entry must be MainActivity, and exactly one VPN service must be declared,
        // guarded by BIND_VPN_SERVICE.
        assertEquals(MainActivity::class.java.name, packages.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val vpn = packages.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        assertEquals(TalbeRixService::class.java.name, vpn.single().serviceInfo.name)
        assertEquals(Manifest.permission.BIND_VPN_SERVICE, vpn.single().serviceInfo.permission)
    }

    @Test
    fun messagesArePostedOncePerId() {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val manager = shadowOf(notifications)
        // Without POST_NOTIFICATIONS, posting answers false.
        assertEquals(false, host.call("postNotification", "n1", "Hello", "Body").value)
        assertEquals(false, host.call("hasNotificationPermission").value)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, host.call("hasNotificationPermission").value)

        // Both posts with id n1 answer true, yet only one notification exists afterwards.
        assertEquals(true, host.call("postNotification", "n1", "Hello", "Body").value)
        assertEquals(true, host.call("postNotification", "n1", "Hello", "Body").value)
        val posted = manager.allNotifications.single()
        // The notification must use the "talberix-messages" channel named "Messages", carry the
        // title and body, and open MainActivity when tapped.
        assertEquals("talberix-messages", posted.channelId)
        assertEquals("Messages", notifications.getNotificationChannel("talberix-messages").name)
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun notificationPermissionIsAskedOfTheActivity() {
        // With no resumed activity the request is rejected with E_NO_ACTIVITY.
        assertEquals(TalbeRixModule.E_NO_ACTIVITY, host.call("requestNotificationPermission").code)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.onHostResume(activity)
        host.call("requestNotificationPermission")
        val request = shadowOf(activity).lastRequestedPermission
        // The request code 9002 is not the 9001 that the module uses for VPN consent.
        assertEquals(9002, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test
    fun nodeLatencyIsProbedOverQuic() {
        // The probe needs the device to be online.
        host.setNetwork()
        NodeServer().use { node ->
            assertTrue(host.call("measureNodeLatency", "127.0.0.1", node.port).value as Int > 0)
        }
        // The port of a server that has already been closed, so nothing answers there.
        val silent = NodeServer().use { it.port }
        assertEquals(-1, host.call("measureNodeLatency", "127.0.0.1", silent).value)
        // A blank host and port 0 also give -1.
        assertEquals(-1, host.call("measureNodeLatency", " ", 4433).value)
        assertEquals(-1, host.call("measureNodeLatency", "127.0.0.1", 0).value)
    }
}
