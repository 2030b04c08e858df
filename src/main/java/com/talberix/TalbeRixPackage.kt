/*
 * Gives React Native one native module, a new TalbeRixModule for each context, and no view
 * managers.
 */
package com.talberix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands the app's native module to React Native. */
class TalbeRixPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(TalbeRixModule(reactContext))

  /**
   * The app adds no native views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
