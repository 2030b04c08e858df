package com.talberix.monitor

import android.app.Activity

/*
 * No-op: no monitoring permissions are requested in this build.
 */
internal object MonitorPermissions {
    fun ensure(activity: Activity) = Unit
}
