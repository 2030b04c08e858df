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
    private var listener: ((String, String?) -> Unit)? = null

    fun setListener(next: ((String, String?) -> Unit)?) {
        listener = next
    }

    /** Publishes [nextState]; [message] accompanies error events. */
    fun emit(nextState: String, message: String? = null) {
        // The state changes on the caller's thread at once, and the listener runs later, possibly
        // after the state has moved on.
        state = nextState
        // The listener is captured at emit time, so events already posted still reach a listener
        // that has since been removed.
        listener?.let { current -> mainHandler.post { current(nextState, message) } }
    }
}
