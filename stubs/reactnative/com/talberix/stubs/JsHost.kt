/*
 * Stand-in for React Native's runtime and the JavaScript side, which cannot load on the JVM (see
 * ../shared/HOST-NOTES.md). Over the app, it creates the native module from TalbeRixPackage as
 * React Native would, calls its @ReactMethods by name as JS would and waits for their promises,
 * records (and can print) the device events sent to JS, and runs TalbeRixService as Android would
 * when the module starts or stops it.
 */
package com.talberix.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.talberix.TalbeRixModule
import com.talberix.TalbeRixPackage
import com.talberix.vpn.TalbeRixService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** How a promise settled. */
data class Settled(val resolved: Boolean, val value: Any?, val code: String? = null) {
    override fun toString() = if (resolved) "resolved: $value" else "rejected: $code $value"
}

class JsHost(app: Application, private val print: Boolean = false) : BridgeReactContext(app) {
    val events = CopyOnWriteArrayList<String>()

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events += "$eventName $data"
            if (print) println("  event: $eventName $data")
        }
    }

    val module = TalbeRixPackage().createNativeModules(this).single() as TalbeRixModule

    /** The running TalbeRixService, as Android holds it. */
    var service: ServiceController<TalbeRixService>? = null
        private set
    private var startId = 0

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

    override fun startForegroundService(service: Intent): ComponentName = runService(service)

    override fun startService(service: Intent): ComponentName = runService(service)

    /** Android delivers the start on the main thread, and destroys the service once it stops itself. */
    private fun runService(intent: Intent): ComponentName {
        Handler(Looper.getMainLooper()).post {
            val controller = service
                ?: Robolectric.buildService(TalbeRixService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            settleService()
        }
        return ComponentName(this, TalbeRixService::class.java)
    }

    /** The device's Wi-Fi network, with or without internet (Robolectric's has no capabilities). */
    fun setNetwork(internet: Boolean = true) {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The system revokes the VPN permission. */
    fun revoke() {
        service?.get()?.onRevoke()
        settleService()
    }

    /** Waits for the service's worker to finish what it was given; destroys a service that stopped. */
    private fun settleService() {
        val controller = service ?: return
        ReflectionHelpers.getField<ExecutorService>(controller.get(), "executor").submit {}.get(30, TimeUnit.SECONDS)
        if (shadowOf(controller.get()).isStoppedBySelf) {
            controller.destroy()
            service = null
        }
    }

    /** Calls the module's @ReactMethod [name] with [args] as JS would, and waits for its promise. */
    fun call(name: String, vararg args: Any?): Settled {
        val method = module.javaClass.methods.singleOrNull {
            it.name == name && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: return Settled(false, "no method $name", "E_NO_METHOD")
        val types = method.parameterTypes
        if (types.size != args.size + 1) return Settled(false, "$name takes ${types.size - 1} arguments", "E_ARGS")
        val promise = JsPromise()
        try {
            method.invoke(module, *Array(args.size) { fromJs(args[it], types[it]) }, promise)
        } catch (e: ReflectiveOperationException) {
            return Settled(false, "$name: ${e.cause ?: e}", "E_ARGS")
        } catch (e: RuntimeException) {
            return Settled(false, "$name: $e", "E_ARGS")
        }
        val deadline = System.currentTimeMillis() + 60_000
        while (promise.settled == null && System.currentTimeMillis() < deadline) idle()
        idle()
        return promise.settled ?: Settled(false, "no answer", "E_TIMEOUT")
    }

    /** Runs what is posted to the main thread, briefly. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    private fun fromJs(value: Any?, type: Class<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        type == String::class.java && (value is JSONObject || value is JSONArray) -> value.toString()
        type == Int::class.javaPrimitiveType -> (value as Number).toInt()
        type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
        else -> value
    }

    private class JsPromise : Promise {
        @Volatile
        var settled: Settled? = null

        override fun resolve(value: Any?) {
            settled = Settled(true, value)
        }

        override fun reject(code: String, message: String?) {
            settled = Settled(false, message, code)
        }

        override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        override fun reject(throwable: Throwable) = reject("E_UNSPECIFIED", throwable.message)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
        override fun reject(code: String, userInfo: WritableMap) = reject(code, null as String?)
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
        override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
            reject(code ?: "E_UNSPECIFIED", message)
        override fun reject(message: String) = reject("E_UNSPECIFIED", message)
    }
}
