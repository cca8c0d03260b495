// Stand-in for the Play Billing client in its 3.x form, with billing-ktx's suspend calls, and for
// the Play Store behind it. Neither is here, so this keeps only the members that the code calls.
// The store answers unpaid: its catalogue and purchases hold only what a test or an example puts
// there, and the purchase and price-change flows answer USER_CANCELED.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** The store's side: the products it offers, the purchases it holds and the flows it was asked for. */
object PlayStore {
    val catalogue: MutableMap<String, SkuDetails> = LinkedHashMap()
    val purchases: MutableList<Purchase> = ArrayList()
    val launchedFlows: MutableList<Any> = ArrayList()
}

class BillingResult(val responseCode: Int)

class SkuDetails(originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val type: String = json.getString("type")
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val price: String = json.optString("price")
    val priceAmountMicros: Long = json.optLong("price_amount_micros")
}

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val purchaseToken: String = json.getString("purchaseToken")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val packageName: String = json.optString("packageName")
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(
    val skuDetails: SkuDetails?,
    val oldSku: String?,
    val oldSkuPurchaseToken: String?,
    val obfuscatedAccountId: String?
) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        private var oldSku: String? = null
        private var oldToken: String? = null
        private var accountId: String? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setOldSku(sku: String, purchaseToken: String) = apply { oldSku = sku; oldToken = purchaseToken }
        fun setObfuscatedAccountId(accountId: String) = apply { this.accountId = accountId }
        fun build() = BillingFlowParams(skuDetails, oldSku, oldToken, accountId)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class PriceChangeFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = PriceChangeFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface PriceChangeConfirmationListener {
    fun onPriceChangeConfirmationResult(result: BillingResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    /**
     * Turns ready at once and reports OK before returning, unlike the real client, which binds to
     * the Play service and calls back later, possibly with an error.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Every feature counts as supported here, whereas the real client answers for the device and
     * store at hand.
     */
    fun isFeatureSupported(feature: String) = BillingResult(BillingResponseCode.OK)

    /** A purchase whose sku the catalogue doesn't list counts as INAPP. */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(
        BillingResult(BillingResponseCode.OK),
        PlayStore.purchases.filter { (PlayStore.catalogue[it.sku]?.type ?: SkuType.INAPP) == skuType })

    /**
     * Records the flow and, on the calling thread, reports USER_CANCELED with no purchases to the
     * listener, then returns OK; the real client opens the store's purchase screen and reports the
     * user's outcome later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        PlayStore.launchedFlows.add(params)
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    fun launchPriceChangeConfirmationFlow(
        activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener
    ) {
        PlayStore.launchedFlows.add(params)
        listener.onPriceChangeConfirmationResult(BillingResult(BillingResponseCode.USER_CANCELED))
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) = SkuDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    params.skusList.mapNotNull { PlayStore.catalogue[it] }.filter { it.type == params.skuType })

/**
 * Always OK here, without looking at the token, unlike the real store, which can refuse an unknown
 * or already acknowledged purchase.
 */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) =
    BillingResult(BillingClient.BillingResponseCode.OK)

/** A consumed purchase leaves the store, so the product can be bought again. */
suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    PlayStore.purchases.removeAll { it.purchaseToken == params.purchaseToken }
    return ConsumeResult(BillingResult(BillingClient.BillingResponseCode.OK), params.purchaseToken)
}
