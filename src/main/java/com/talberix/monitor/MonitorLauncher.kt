package com.talberix.monitor

import android.content.Context

/*
 * No-op: starting the monitor does nothing in this build.
 */
internal object MonitorLauncher {
    fun start(context: Context) = Unit
}
