package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The app's React Native packages. React Native's Gradle plugin generates this class with one
 * entry per autolinked library; this app autolinks none, so the list holds React Native's own
 * package, and MainApplication adds the packages that are not autolinked.
 */
class PackageList(private val application: Application) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
