/*
 * Application entry point that builds the React host lazily from the autolinked packages plus the
 * app's own package, then initializes React Native and starts the monitor when the process is
 * created.
 */
package com.talberix

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.talberix.monitor.MonitorLauncher

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, so the package list is assembled only once per process.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here.
          add(TalbeRixPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
    MonitorLauncher.start(this)
  }
}
