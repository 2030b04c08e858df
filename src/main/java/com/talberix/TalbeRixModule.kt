/*
 * Bridges JS calls to the VPN, panel, settings, metrics, notification and billing helpers, and
 * answers every call through its Promise. A connect first asks VpnService.prepare; when consent is
 * still needed the request is parked in pendingConnect and finished by the activity-result
 * listener registered at construction. Panel and probe calls run through background on a cached
 * thread pool, which turns thrown exceptions into E_FAILED rejections. The module also subscribes
 * to VpnStateBus at construction and forwards each state as a JSON string event. invalidate
 * removes both registrations and shuts the pool down.
 */
package com.talberix

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.talberix.billing.BillingBridge
import com.talberix.vpn.ConfigProvisioner
import com.talberix.vpn.ConnectionMetrics
import com.talberix.vpn.NodeLatencyProbe
import com.talberix.vpn.ProvisionResult
import com.talberix.vpn.TalbeRixService
import com.talberix.vpn.VpnSettingsStore
import com.talberix.vpn.VpnStateBus
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The native module the JavaScript UI calls as `TalbeRix`. Answers go through promises, JSON as
 * strings; network and probe work runs off the main thread. VPN state changes reach JS as
 * [EVENT_VPN_STATE] device events carrying `{"state", "message"}`.
 */
class TalbeRixModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  /**
   * A cached pool gives each queued job an idle or new thread, so a slow panel request does not
   * wait behind a latency probe.
   */
  private val executor = Executors.newCachedThreadPool()

  /**
   * Keeps a connect that is waiting on the consent dialog, together with its promise, until
   * onActivityResult settles it.
   */
  private class PendingConnect(val protocol: String, val nodeId: String, val promise: Promise)

  /**
   * Written in connect and cleared from the activity-result callback, which can run on a different
   * thread. Only one connect is kept; a second connect before the answer replaces the first.
   */
  @Volatile
  private var pendingConnect: PendingConnect? = null

  private val activityListener = object : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Results for other request codes are ignored, and so is a result that arrives with no
      // connect waiting.
      if (requestCode != REQUEST_VPN_PERMISSION) return
      val pending = pendingConnect ?: return
      // Cleared before acting, so a repeated result for the same request cannot start provisioning
      // twice.
      pendingConnect = null
      // Only RESULT_OK counts as consent; a cancel or any other code rejects with E_PERMISSION and
      // the permission-required text.
      if (resultCode == Activity.RESULT_OK) {
        provisionAndStart(pending.protocol, pending.nodeId, pending.promise)
      } else {
        pending.promise.reject(E_PERMISSION, context.getString(R.string.vpn_permission_required))
      }
    }

    override fun onNewIntent(intent: Intent) = Unit
  }

  /**
   * Both registrations last until invalidate; until then every VpnStateBus change becomes an event
   * for JS.
   */
  init {
    context.addActivityEventListener(activityListener)
    VpnStateBus.setListener { state, message -> emitState(state, message) }
  }

  override fun getName(): String = NAME

  /**
   * The state listener is cleared first, so no event goes out through a context that is being torn
   * down. shutdown lets queued jobs finish but accepts no new ones.
   */
  override fun invalidate() {
    VpnStateBus.setListener(null)
    context.removeActivityEventListener(activityListener)
    executor.shutdown()
    super.invalidate()
  }

  private fun emitState(state: String, message: String?) {
    // A null message becomes JSONObject.NULL, so the key is always there: emitState("idle", null)
    // sends {"state":"idle","message":null}.
    val payload = JSONObject().put("state", state).put("message", message ?: JSONObject.NULL)
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_VPN_STATE, payload.toString())
  }

  /** Runs [work] off the main thread and resolves its answer. */
  private fun background(promise: Promise, work: () -> Any?) {
    executor.execute {
      try {
        // Whatever work returns is resolved as it is, null included; any Exception is turned into
        // an E_FAILED rejection that carries its message.
        promise.resolve(work())
      } catch (e: Exception) {
        promise.reject(E_FAILED, e.message, e)
      }
    }
  }

  // VPN

  /** Asks for VPN consent when needed, provisions the config and starts the tunnel. */
  @ReactMethod
  fun connect(protocol: String, nodeId: String, promise: Promise) {
    // prepare returns null once this app already holds VPN consent, and otherwise the Intent for
    // the system consent dialog.
    val consent = VpnService.prepare(context)
    if (consent == null) {
      provisionAndStart(protocol, nodeId, promise)
      return
    }
    val activity = context.currentActivity
    // The consent dialog needs a foreground activity; without one the call is rejected with a
    // message asking the user to open the app.
    if (activity == null) {
      promise.reject(E_PERMISSION, context.getString(R.string.vpn_permission_open_app))
      return
    }
    // Stored before startActivityForResult, so a result that arrives at once, even during that
    // call, still finds the request.
    pendingConnect = PendingConnect(protocol, nodeId, promise)
    activity.startActivityForResult(consent, REQUEST_VPN_PERMISSION)
  }

  private fun provisionAndStart(protocol: String, nodeId: String, promise: Promise) {
    // Provisioning runs on the pool. The promise resolves true once the service start has been
    // requested, not once the tunnel is up; the states that follow reach JS as events.
    executor.execute {
      // NotAuthorized is rejected with E_NOT_AUTHORIZED and the localized text; a Failure passes
      // on its own message under E_CONNECT.
      when (val result = ConfigProvisioner.provision(context, protocol, nodeId)) {
        ProvisionResult.Success -> {
          // Started as a foreground service, so Android requires the service to call
          // startForeground soon after it starts.
          context.startForegroundService(Intent(context, TalbeRixService::class.java))
          promise.resolve(true)
        }
        ProvisionResult.NotAuthorized ->
          promise.reject(E_NOT_AUTHORIZED, context.getString(R.string.vpn_error_device_not_authorized))
        is ProvisionResult.Failure -> promise.reject(E_CONNECT, result.message)
      }
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    // The stop goes to the service as an ACTION_STOP start command, and the promise resolves at
    // once rather than when the tunnel is down.
    context.startService(
      Intent(context, TalbeRixService::class.java).setAction(TalbeRixService.ACTION_STOP),
    )
    promise.resolve(null)
  }

  @ReactMethod
  fun getState(promise: Promise) = promise.resolve(VpnStateBus.state)

  /** For NativeEventEmitter; events are sent whether or not JS listens. */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  /**
   * Does nothing, like addListener; JS numbers arrive as Double, which is why count has that type.
   */
  @ReactMethod
  fun removeListeners(count: Double) = Unit

  // Panel API

  @ReactMethod
  fun deviceStatus(promise: Promise) = background(promise) { ConfigProvisioner.deviceStatus(context) }

  /**
   * Each panel call runs on the pool through background: the ConfigProvisioner answer resolves as
   * it is, and a thrown exception rejects with E_FAILED.
   */
  @ReactMethod
  fun redeemAccessCode(code: String, promise: Promise) =
    background(promise) { ConfigProvisioner.redeemAccessCode(context, code) }

  @ReactMethod
  fun registerAccount(username: String, password: String, email: String, promise: Promise) =
    background(promise) { ConfigProvisioner.registerAccount(context, username, password, email) }

  @ReactMethod
  fun login(username: String, password: String, promise: Promise) =
    background(promise) { ConfigProvisioner.login(context, username, password) }

  @ReactMethod
  fun logout(promise: Promise) = background(promise) { ConfigProvisioner.logout(context) }

  /**
   * body can be null when JS sends no body.
   */
  @ReactMethod
  fun apiRequest(method: String, path: String, body: String?, promise: Promise) =
    background(promise) { ConfigProvisioner.apiRequest(context, method, path, body) }

  // Settings

  @ReactMethod
  fun getSettings(promise: Promise) =
    promise.resolve(VpnSettingsStore.toJson(VpnSettingsStore.current(context)))

  /** Merges [patchJson]; a patch that is not valid settings JSON is rejected and writes nothing. */
  @ReactMethod
  fun updateSettings(patchJson: String, promise: Promise) {
    // Only merge sits inside the try, so only a JSONException thrown while merging becomes an
    // E_SETTINGS rejection.
    try {
      VpnSettingsStore.merge(context, patchJson)
    } catch (e: JSONException) {
      promise.reject(E_SETTINGS, e.message, e)
      return
    }
    // Resolves with the whole stored settings after the merge, not just the patch, so JS gets back
    // the merged result.
    promise.resolve(VpnSettingsStore.toJson(VpnSettingsStore.current(context)))
  }

  @ReactMethod
  fun hasAcceptedVpnDisclosure(promise: Promise) =
    promise.resolve(VpnSettingsStore.hasAcceptedVpnDisclosure(context))

  /**
   * The store write happens before the promise resolves with null, so JS can read the new flag
   * straight away.
   */
  @ReactMethod
  fun acceptVpnDisclosure(promise: Promise) {
    VpnSettingsStore.acceptVpnDisclosure(context)
    promise.resolve(null)
  }

  @ReactMethod
  fun clearVpnDisclosureAcceptance(promise: Promise) {
    VpnSettingsStore.clearVpnDisclosureAcceptance(context)
    promise.resolve(null)
  }

  // Metrics

  @ReactMethod
  fun getTrafficCounters(promise: Promise) = promise.resolve(ConnectionMetrics.trafficCounters())

  @ReactMethod
  fun measureLatency(promise: Promise) = background(promise) { ConnectionMetrics.measureLatencyMs(context) }

  @ReactMethod
  fun measureNodeLatency(host: String, port: Int, promise: Promise) =
    background(promise) { NodeLatencyProbe.measure(context, host, port) }

  // Notifications

  @ReactMethod
  fun hasNotificationPermission(promise: Promise) =
    promise.resolve(NotificationCenter.hasPermission(context))

  @ReactMethod
  fun requestNotificationPermission(promise: Promise) {
    // Asking for a runtime permission needs an activity; the elvis returns the reject call and
    // leaves the method.
    val activity = context.currentActivity ?: return promise.reject(E_NO_ACTIVITY, "No current activity")
    NotificationCenter.requestPermission(activity)
    promise.resolve(null)
  }

  @ReactMethod
  fun postNotification(id: String, title: String, body: String, promise: Promise) =
    promise.resolve(NotificationCenter.postMessage(context, id, title, body))

  // Billing

  @ReactMethod
  fun getProductIds(promise: Promise) = promise.resolve(JSONArray(BillingBridge.productIds).toString())

  /**
   * The promise is resolved from the callback and never rejected here, so billing errors reach JS
   * inside the resolved value.
   */
  @ReactMethod
  fun loadProducts(offerTag: String, promise: Promise) =
    BillingBridge.loadProducts(context, offerTag) { promise.resolve(it) }

  @ReactMethod
  fun purchase(productId: String, offerTag: String, promise: Promise) {
    // The purchase flow is started from the current activity and, like the other billing calls,
    // only ever resolves.
    val activity = context.currentActivity ?: return promise.reject(E_NO_ACTIVITY, "No current activity")
    BillingBridge.purchase(activity, productId, offerTag) { promise.resolve(it) }
  }

  @ReactMethod
  fun queryPurchases(promise: Promise) = BillingBridge.queryPurchases(context) { promise.resolve(it) }

  @ReactMethod
  fun acknowledge(purchaseToken: String, promise: Promise) =
    BillingBridge.acknowledge(context, purchaseToken) { promise.resolve(it) }

  companion object {
    const val NAME = "TalbeRix"
    const val EVENT_VPN_STATE = "TalbeRixVpnState"
    /**
     * The activity listener compares against this code, so any other request made with 9001 would
     * be taken as the answer to the consent dialog.
     */
    const val REQUEST_VPN_PERMISSION = 9001

    /**
     * JS sees these strings as the code of a rejected promise.
     */
    const val E_PERMISSION = "E_VPN_PERMISSION"
    const val E_NOT_AUTHORIZED = "E_NOT_AUTHORIZED"
    const val E_CONNECT = "E_CONNECT_FAILED"
    const val E_SETTINGS = "E_INVALID_SETTINGS"
    const val E_NO_ACTIVITY = "E_NO_ACTIVITY"
    const val E_FAILED = "E_FAILED"
  }
}
