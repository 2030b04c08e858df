package com.talberix.vpn

import android.os.Handler
import android.os.Looper

/** Process-wide VPN lifecycle state, delivered to the listener on the main thread. */
object VpnStateBus {
    const val IDLE = "idle"
    const val CONNECTING = "connecting"
    const val CONNECTED = "connected"
    const val ERROR = "error"

    @Volatile
    var state: String = IDLE
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var listener: ((String, String?) -> Unit)? = null

    fun setListener(next: ((String, String?) -> Unit)?) {
        listener = next
    }

    /** Publishes [nextState]; [message] accompanies error events. */
    fun emit(nextState: String, message: String? = null) {
        // The state changes on the caller's thread at once, and the listener runs later, possibly
        // after the state has moved on.
        state = nextState
        // The listener is read when the event is delivered, so a listener removed since then is
        // not called.
        mainHandler.post { listener?.invoke(nextState, message) }
    }
}
