package com.talberix.billing

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/**
 * In-app purchases are not available in this build: every call reports an
 * error to its callback.
 */
object BillingBridge {

  private const val BILLING_UNAVAILABLE = "In-app purchases are not available in this build."

  /** No products are offered in this build. */
  val productIds: List<String> = emptyList()

  fun loadProducts(context: Context, offerTag: String, callback: (String) -> Unit) {
    callback(unavailable())
  }

  fun purchase(activity: Activity, productId: String, offerTag: String, callback: (String) -> Unit) {
    callback(unavailable())
  }

  fun queryPurchases(context: Context, callback: (String) -> Unit) {
    callback(unavailable())
  }

  fun acknowledge(context: Context, purchaseToken: String, callback: (String) -> Unit) {
    callback(unavailable())
  }

  private fun unavailable(): String =
    JSONObject().put("error", BILLING_UNAVAILABLE).toString()
}
