package com.talberix

import android.app.Application
import com.talberix.stubs.JsHost
import com.talberix.stubs.PanelServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

/** The module over the app on an online device with VPN consent given, the panel stand-in running. */
abstract class PanelHostTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val host = JsHost(app)
    protected var panel: AutoCloseable? = PanelServer()

    @Before
    fun goOnline() {
        host.setNetwork()
        ShadowVpnService.setPrepareResult(null)
    }

    /** Stops a tunnel a test left running, which would hold the metrics port. */
    @After
    fun disconnect() {
        host.call("disconnect")
        panel?.close()
    }
}
