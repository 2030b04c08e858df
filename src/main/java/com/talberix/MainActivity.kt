/*
 * Hosts the React Native screen whose root component is "TalbeRix", with a delegate built from the
 * entry point's fabric flag, and runs MonitorPermissions.ensure each time the activity is created.
 */
package com.talberix

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.talberix.monitor.MonitorPermissions

/** Hosts the JavaScript UI. */
class MainActivity : ReactActivity() {

  /** Name of the root component registered by the JavaScript bundle. */
  override fun getMainComponentName(): String = "TalbeRix"

  /**
   * The delegate takes the same component name as getMainComponentName and the fabricEnabled flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs only after super.onCreate has finished the base activity's setup.
    MonitorPermissions.ensure(this)
  }
}
