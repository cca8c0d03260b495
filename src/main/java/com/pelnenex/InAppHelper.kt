/*
 * Wraps the Play Billing client in one object that is both its purchase listener and its
 * connection listener. It loads product details into the shared inAppsList, reads existing
 * purchases, validates each one, and then consumes or acknowledges it, reporting every outcome
 * through inAppHelperInterface. resume or init starts the work on uiScope, which runs on the IO
 * dispatcher. Connection callbacks and onPurchasesUpdated hand their follow-up to functions of the
 * com.pelnenex package, launched on that same scope. Purchases from queryPurchasesAsync or those
 * handed to processPurchases are signature-checked and, unless skipSV is set, server-checked with
 * retries and a local cache fallback. The matching IApp is marked owned and the purchase is split
 * into consumables and the rest. destroy ends the connection, zeroes lastRefresh and cancels the
 * job, so init has to run again before launched work can proceed.
 */
package com.pelnenex

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object InAppHelper : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120000. Used by resume to decide whether a
     * recent refresh is still current.
     */
    private const val refreshT = 2 * 60 * 1000L
    /**
     * Seven days in milliseconds: 7 * 24 * 3600 * 1000 = 604800000.
     */
    internal const val refreshHaT = 7 * 24 * 3600 * 1000L
    /**
     * Read by resume: when false, any nonzero lastRefresh is enough to skip re-initialisation,
     * whatever its age.
     */
    internal var valid = false
    /**
     * Set for the whole body of processPurchases. While it is set, both queryPurchasesAsync and
     * processPurchases return without doing anything, so two passes never handle purchases at the
     * same time.
     */
    private var processPurchaseInProgress = false
    /**
     * Reset to zero by queryPurchasesAsync, and this one also after each consume. Nothing in this
     * object increments either counter.
     */
    var numberOfConsumeRetry = 0
    var numberOfNonConsumableRetry = 0
    /**
     * When true, a purchase with a valid signature is accepted without the InAppValPurHelper
     * check, and its purchase and expiry times are stored as 0.
     */
    var skipSV = false
    /**
     * Time in milliseconds of the last refresh. 0 means none has happened or destroy ran, and
     * resume then always calls init.
     */
    internal var lastRefresh = 0L
    var inAppHelperInterface: InAppHelperInterface? = null
    internal lateinit var billingClient: BillingClient
    /**
     * Both job and scope are replaced on each init. Cancelling viewModelJob in destroy stops every
     * coroutine launched on uiScope.
     */
    var viewModelJob: CompletableJob = Job()
    var uiScope = CoroutineScope(Dispatchers.IO + viewModelJob)

    /**
     * Catalogue of products. Details, ownership, times and tokens are written into its entries in
     * place, always into the first entry with a matching sku.
     */
    val inAppsList: MutableList<IApp> = ArrayList()

    var AID = "0"

    internal val inAppCoAnHaHelper = InAppCoAnHaHelper()
    internal val inAppListHelper = InAppListHelper()
    /**
     * Caches of the last successful details query per type, replaced wholesale each time. buyInApp
     * and confirmPriceChange look skus up here, so both do nothing until a query has filled them.
     */
    private val innappSkuDetailsList: MutableList<SkuDetails> = ArrayList()
    private val subSkuDetailsList: MutableList<SkuDetails> = ArrayList()

    /**
     * Builds a fresh job and scope before launching initBilling, so a scope cancelled by destroy
     * is not reused.
     */
    internal fun init(context: Context) {
        viewModelJob = Job()
        uiScope = CoroutineScope(Dispatchers.IO + viewModelJob)
        uiScope.launch {
            context.initBilling()
        }
    }

    /**
     * Concatenates itemsK entries 13, 11, 8 and 4 in that order, only when the list holds exactly
     * 14 items. Otherwise it reports -5 with canBuy false to both start callbacks and returns an
     * empty string.
     */
    val k: String
        get() {
            return if (inAppListHelper.itemsK.size == 14)
                inAppListHelper.itemsK[13] + (inAppListHelper.itemsK[11] as String) + (inAppListHelper.itemsK[8] as String) + (inAppListHelper.itemsK[4] as String)
            else {
                inAppHelperInterface?.onBillingClientStarted(false, -5)
                inAppHelperInterface?.onBillingClientLoadFinished(false, -5)
                ""
            }
        }

    /**
     * The skip flag and the listener are stored before the early-return check, so a new listener
     * takes effect even when no refresh happens.
     */
    fun resume(context: Context, iInterface: InAppHelperInterface, skipServer: Boolean = false) {
        skipSV = skipServer
        inAppHelperInterface = iInterface
        //Treba da bude konektovan
        if (lastRefresh != 0L && (!valid || System.currentTimeMillis() - lastRefresh < refreshT) && (!this::billingClient.isInitialized || billingClient.isReady)) {
            // Reached when a refresh has happened, the client is either not yet created or already
            // ready, and either valid is false or under refreshT has passed. With valid true and a
            // refresh 90 s ago init is skipped; at 150 s init runs again.
            return
        }
        init(context)
    }

    /**
     * With no client this does nothing. With a client that is not ready it starts the connection,
     * and the result arrives in onBillingSetupFinished. With a ready client it queries details,
     * then purchases, in sequence, and only afterwards reports the load as finished with OK.
     */
    internal suspend fun connect() {
        if (!this::billingClient.isInitialized)
            return
        if (!billingClient.isReady)
            billingClient.startConnection(this@InAppHelper)
        else {
            querySkuAsync()
            queryPurchasesAsync()
            inAppHelperInterface?.onBillingClientLoadFinished(true, BillingClient.BillingResponseCode.OK)
        }
    }

    fun restorePurchase(context: Context) {
        uiScope.launch {
            com.pelnenex.restorePurchase(context)
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d("InAppLog", "\nonBillingServiceDisconnected")
        uiScope.launch {
            com.pelnenex.onBillingServiceDisconnected()
        }
    }

    /**
     * Only an OK setup continues, on uiScope. Any other code reports BILLING_CLIENT_ERROR with
     * canBuy false to both start callbacks.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d("InAppLog", "\nonBillingSetupFinished ${billingResult.responseCode}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            uiScope.launch {
                com.pelnenex.onBillingSetupFinished()
            }
        } else {
            inAppHelperInterface?.onBillingClientStarted(false, BILLING_CLIENT_ERROR)
            inAppHelperInterface?.onBillingClientLoadFinished(false, BILLING_CLIENT_ERROR)
        }
    }

    /**
     * Every entry that is not a subscription, consumable or not, is queried as INAPP, and
     * subscriptions are queried as SUBS. The two queries run one after the other, and an exception
     * in either is swallowed, so a failure in the first also skips the second.
     */
    internal suspend fun querySkuAsync() {
        try {
            val inappSkuList = ArrayList<String>()
            for (ia in inAppsList.filter { it.type != TYPE.SUBSCRIPTION })
                inappSkuList.add(ia.sku)
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, inappSkuList)

            val subSkuList = ArrayList<String>()
            for (ia in inAppsList.filter { it.type == TYPE.SUBSCRIPTION })
                subSkuList.add(ia.sku)
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, subSkuList)
        } catch (e: Exception) {
            //ignore
        }
    }

    /**
     * On an OK result with a non-null list, it replaces the cache for that type and copies title,
     * description, price and micros into the first catalogue entry with the same sku. Details with
     * no matching entry are only cached.
     */
    internal suspend fun querySkuDetailsAsync(skuType: String, skuList: List<String>) {
        Log.d("InAppLog", "\nquerySkuDetailsAsync $skuList")
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
        val result = billingClient.querySkuDetails(params)
        Log.d("InAppLog", "\nquerySkuDetailsAsync ${result.billingResult.responseCode} - ${result.skuDetailsList}")
        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            result.skuDetailsList?.let { details ->
                if (skuType == BillingClient.SkuType.INAPP) {
                    innappSkuDetailsList.clear()
                    innappSkuDetailsList.addAll(details)
                } else {
                    subSkuDetailsList.clear()
                    subSkuDetailsList.addAll(details)
                }

                details.forEach { detail ->
                    val index = inAppsList.indexOfFirst { it.sku == detail.sku }
                    if (index != -1) {
                        inAppsList[index].also { ia ->
                            ia.title = detail.title
                            ia.description = detail.description
                            ia.price = detail.price
                            // Price in micros, for example a price of 1.99 is 1990000.
                            ia.priceValue = detail.priceAmountMicros
                        }
                    }
                }
            }
        }
        // Fires on every call, even on an error code, with a new list holding the entries of the
        // queried type. On errors those entries keep their previous values; the IApp objects
        // themselves are shared with inAppsList.
        inAppHelperInterface?.onQuerySkuDetails(ArrayList(inAppsList.filter {
            if (skuType == BillingClient.SkuType.SUBS)
                it.type == TYPE.SUBSCRIPTION
            else
                it.type != TYPE.SUBSCRIPTION
        }), result.billingResult.responseCode)
    }

    /**
     * Merges INAPP purchases and, when subscriptions are supported, SUBS purchases into one set
     * and passes it to processPurchases.
     */
    internal suspend fun queryPurchasesAsync() {
        if (processPurchaseInProgress) {
            return
        }

        if (!this::billingClient.isInitialized) {
            return
        }

        numberOfConsumeRetry = 0
        numberOfNonConsumableRetry = 0

        val purchaseSet = HashSet<Purchase>()
        var result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        result.purchasesList?.let {
            purchaseSet.addAll(it)
        }
        // A disconnected client yields false here and a reconnect is launched, so only INAPP
        // purchases are handled in that pass.
        if (isSubscriptionSupported()) {
            result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            result.purchasesList?.let {
                purchaseSet.addAll(it)
            }
        }
        Log.d("InAppLog", "\nqueryPurchasesAsync $purchaseSet")
        processPurchases(purchaseSet)
    }

    internal suspend fun processPurchases(purchasesResult: Set<Purchase>) {
        // An empty set returns before the flag is touched, so it never blocks a later call.
        if (purchasesResult.isEmpty() || processPurchaseInProgress) {
            return
        }

        // Cleared when this function ends, also when an exception or a cancellation (destroy)
        // ends it early, so that later calls are not dropped for good.
        processPurchaseInProgress = true

        try {
            // Holds only the purchases accepted as owned. Only these are consumed or acknowledged
            // below.
            val validPurchases = HashSet<Purchase>(purchasesResult.size)
            purchasesResult.forEach { purchase ->
                Log.d("InAppLog", "\nprocessPurchases $purchase")
                // Purchases in any state other than PURCHASED or PENDING are skipped without a
                // callback.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (isSignatureValid(purchase)) {
                        if (!skipSV) {
                            var attempts = 0
                            // Subscription status comes from the catalogue: a sku missing from
                            // inAppsList is treated as a non-subscription.
                            val isSub = inAppsList.any { it.sku == purchase.sku && it.type == TYPE.SUBSCRIPTION }

                            val helper = InAppValPurHelper()
                            var canContinue: Boolean
                            // Subscription problems are reported only when the last validation
                            // pass had no error
                            var isNetworkError = false
                            do {
                                helper.checkData(purchase, if (isSub) "YES" else "NO")
                                canContinue = false
                                isNetworkError = false
                                when (helper.valData.status) {
                                    // Caches token, purchase time and expiry locally so that a
                                    // later pass hitting repeated errors can fall back on this
                                    // result.
                                    IValData.Status.SUCCESS -> {
                                        ILocalDataHelper.add(
                                            purchase.purchaseToken,
                                            purchase.purchaseTime,
                                            helper.valData.expiryTimeMillis
                                        )
                                        validPurchases.add(purchase)

                                        setOwned(
                                            purchase.sku,
                                            true,
                                            purchase.purchaseTime,
                                            helper.valData.expiryTimeMillis?.toLong() ?: 0L,
                                            purchase.purchaseToken
                                        )
                                    }
                                    // The cache entry is dropped and -20 is reported. The purchase
                                    // is not added to validPurchases, so it is neither consumed
                                    // nor acknowledged.
                                    IValData.Status.FAILED -> {
                                        ILocalDataHelper.remove(purchase.purchaseToken)
                                        inAppHelperInterface?.onPurchaseInApp(purchase.sku, -20, purchase)
                                    }
                                    // Errors retry with 500 ms pauses. Attempts 1 and 2 loop
                                    // again, and attempt 3 falls back to the cache, so there are
                                    // at most three checks and about 1 s of waiting.
                                    IValData.Status.ERROR, IValData.Status.SERVER_PROBLEM -> {
                                        attempts++
                                        if (attempts > 2) {
                                            // With no cached entry, -8 is reported and the
                                            // purchase is not owned. Cached non-subscriptions are
                                            // always accepted; cached subscriptions only while
                                            // their stored expiry is in the future.
                                            val ldata = ILocalDataHelper.get(purchase.purchaseToken)
                                            if (ldata != null) {
                                                if (!isSub || System.currentTimeMillis() < ldata.expiryTimeMillis) {
                                                    validPurchases.add(purchase)
                                                    setOwned(
                                                        purchase.sku,
                                                        true,
                                                        ldata.purchaseTime,
                                                        ldata.expiryTimeMillis,
                                                        purchase.purchaseToken
                                                    )
                                                }
                                            } else
                                                inAppHelperInterface?.onPurchaseInApp(purchase.sku, -8, purchase)
                                            // Marks the pass as ended by errors, which suppresses
                                            // the subscription problem reports below.
                                            isNetworkError = true
                                        } else {
                                            isNetworkError = true
                                            delay(500)
                                            canContinue = true
                                        }
                                    }
                                    else -> {
                                        canContinue = attempts < 3
                                    }
                                }
                            } while (canContinue)

                            // Reports, all from the last validation data: grace period -30,
                            // account hold -31, cancelReason 0 as -32 and any other reason as -33,
                            // pending pause -34, paused -35, and price change state 0 as -36. One
                            // purchase can trigger several of these.
                            if (isSub && !isNetworkError) {
                                if (helper.valData.inGracePeriod()) {
                                    inAppHelperInterface?.onSubscriptionProblem(purchase.sku, -30)
                                }
                                if (helper.valData.inAccountHold()) {
                                    inAppHelperInterface?.onSubscriptionProblem(purchase.sku, -31)
                                }
                                helper.valData.cancelReason?.let {
                                    inAppHelperInterface?.onSubscriptionProblem(purchase.sku, if (it == 0) -32 else -33)
                                }
                                if (helper.valData.pendingPause()) {
                                    inAppHelperInterface?.onSubscriptionProblem(purchase.sku, -34)
                                }
                                if (helper.valData.currentlyPause()) {
                                    inAppHelperInterface?.onSubscriptionProblem(purchase.sku, -35)
                                }
                                helper.valData.priceChange?.let {
                                    if (it.state == 0) {
                                        inAppHelperInterface?.onSubscriptionProblem(purchase.sku, -36)
                                    }
                                }
                            }
                        } else {
                            // Signature-only path: owned, with purchase and expiry times stored as
                            // 0.
                            validPurchases.add(purchase)
                            setOwned(purchase.sku, true, 0L, 0L, purchase.purchaseToken)
                        }
                    } else {
                        // A bad signature clears ownership of the entry and reports -21. The
                        // purchase is not acknowledged.
                        setOwned(purchase.sku, false, 0L, 0L, purchase.purchaseToken)
                        inAppHelperInterface?.onPurchaseInApp(purchase.sku, -21, purchase)
                    }
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    // Pending purchases are shown as not owned and reported as -12. They stay out
                    // of validPurchases until a later pass sees them PURCHASED.
                    setOwned(purchase.sku, false, 0L, 0L, purchase.purchaseToken)
                    inAppHelperInterface?.onPurchaseInApp(purchase.sku, -12, purchase)
                }
            }

            // Only skus whose catalogue entry is CONSUMABLE are consumed. Subscriptions, other
            // types and skus not in the catalogue are acknowledged instead.
            val (consumables, nonConsumables) =
                validPurchases.partition {
                    inAppsList.any { ia ->
                        ia.sku == it.sku && ia.type == TYPE.CONSUMABLE
                    }
                }

            if (consumables.isNotEmpty()) {
                handleConsumablePurchasesAsync(consumables)
            }

            if (nonConsumables.isNotEmpty()) {
                acknowledgeNonConsumablePurchasesAsync(nonConsumables)
            }
        } finally {
            // Runs on success, exception or cancellation, so the guard never stays set after this
            // call ends.
            processPurchaseInProgress = false
        }
    }

    /**
     * Updates only the first entry with this sku; a sku missing from the catalogue is ignored.
     */
    private fun setOwned(sku: String, ownedStatus: Boolean = true, purchaseTimeL: Long = 0L, expiryTimeMillisL: Long = 0L, pToken:String) {
        val index = inAppsList.indexOfFirst { it.sku == sku }
        if (index != -1) {
            val ia: IApp = inAppsList[index]
            ia.owned = ownedStatus
            ia.purchaseTime = purchaseTimeL
            ia.expiryTimeMillis = expiryTimeMillisL
            ia.purchaseToken = pToken
        }
    }

    /**
     * Each purchase is acknowledged in list order. The result is only logged, and OK is reported
     * to the listener whatever it was.
     */
    internal suspend fun acknowledgeNonConsumablePurchasesAsync(nonConsumables: List<Purchase>) {
        nonConsumables.forEach { purchase ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            val ackResult = billingClient.acknowledgePurchase(params)
            Log.d("InAppLog", "\nacknowledgePurchase  $purchase - $ackResult")
            disburseNonConsumableEntitlement(purchase)
        }
    }

    /**
     * After each consume, whose result is only logged, the entry is marked not owned so it can be
     * bought again, and OK is reported.
     */
    internal suspend fun handleConsumablePurchasesAsync(consumables: List<Purchase>) {
        consumables.forEach { purchase ->
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            val consumeResult = billingClient.consumePurchase(params)
            Log.d("InAppLog", "\nacknowledgePurchase  $purchase - ${consumeResult.billingResult}")

            numberOfConsumeRetry = 0
            setOwned(purchase.sku, false, 0L, 0L, purchase.purchaseToken)
            disburseConsumableEntitlements(purchase)
        }
    }

    /**
     * Both disburse methods report the same thing, OK with the sku and purchase; the listener
     * cannot tell a consumable from a non-consumable by this call.
     */
    private fun disburseConsumableEntitlements(purchase: Purchase) {
        Log.d("InAppLog", "\ndisburseConsumableEntitlements  $purchase")
        inAppHelperInterface?.onPurchaseInApp(purchase.sku, BillingClient.BillingResponseCode.OK, purchase)
    }

    private fun disburseNonConsumableEntitlement(purchase: Purchase) {
        Log.d("InAppLog", "\ndisburseNonConsumableEntitlement  $purchase")
        inAppHelperInterface?.onPurchaseInApp(purchase.sku, BillingClient.BillingResponseCode.OK, purchase)
    }

    /**
     * Checks the raw purchase JSON against its signature through InAppSec.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        return InAppSec.verPur(purchase.originalJson, purchase.signature)
    }

    /**
     * True only for an OK feature check. SERVICE_DISCONNECTED also launches a reconnect, and every
     * other code just yields false.
     */
    private fun isSubscriptionSupported(): Boolean {
        when (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            .responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                return true
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                uiScope.launch {
                    isSubscriptionSupportedConnect()
                }
            }
        }
        return false
    }

    /**
     * Ova metoda se pokrece odmah nakon kupovine
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d("InAppLog", "\nonPurchasesUpdated  $purchases - ${billingResult.responseCode}")
        // OK processes the delivered list; ITEM_ALREADY_OWNED re-queries. A disconnect reconnects
        // and at once reports BILLING_CLIENT_ERROR with a null sku. Any other code, such as a user
        // cancel, is forwarded once per delivered purchase, or once with nulls when the list is
        // null.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> uiScope.launch {
                purchases.onPurchasesUpdatedProcess()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> uiScope.launch {
                onPurchasesUpdatedQuery()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                uiScope.launch {
                    connectOnPurchasesUpdated()
                }
                inAppHelperInterface?.onPurchaseInApp(null, BILLING_CLIENT_ERROR, null)
            }
            else -> {
                if (purchases != null)
                    for (purchase in purchases)
                        inAppHelperInterface?.onPurchaseInApp(purchase.sku, billingResult.responseCode, purchase)
                else
                    inAppHelperInterface?.onPurchaseInApp(null, billingResult.responseCode, null)
            }
        }
    }

    /**
     * Opens the Play Store subscription page for this sku and this app's package. A device with no
     * app able to open it does nothing and gets no callback.
     */
    fun openSubscriptionPage(activity: Activity, sku: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + activity.packageName)))
        } catch (anfe: ActivityNotFoundException) {
        }
    }

    /**
     * The cache is chosen by catalogue type, and a sku not in the catalogue is looked up among
     * subscriptions. Without cached details nothing is launched, and the confirmation result is
     * given to a listener that ignores it.
     */
    fun confirmPriceChange(activity: Activity, sku: String) {
        val skuDetails: SkuDetails? =
            if (inAppsList.any { it.sku == sku && it.type != TYPE.SUBSCRIPTION }) {
                innappSkuDetailsList.firstOrNull { it.sku == sku }
            } else {
                subSkuDetailsList.firstOrNull { it.sku == sku }
            }

        skuDetails?.let {
            val params = PriceChangeFlowParams.newBuilder()
                .setSkuDetails(it)
                .build()
            billingClient.launchPriceChangeConfirmationFlow(activity, params, NoOpPriceChangeConfirmationListener)
        }
    }

    /**
     * Ova metoda lansira BillingFlow
     */
    fun buyInApp(activity: Activity, sku: String, accountId: String? = null) {
        // With no client yet, the call returns without any callback.
        if (!this@InAppHelper::billingClient.isInitialized)
            return
        // A client that is not connected starts a reconnect and reports BILLING_CLIENT_ERROR. The
        // caller has to call again once connected.
        if (!billingClient.isReady) {
            uiScope.launch {
                buyInAppConnect()
            }
            inAppHelperInterface?.onPurchaseInApp(sku, BILLING_CLIENT_ERROR, null)
            return
        }

        // Same lookup as confirmPriceChange. If details were not yet loaded, no flow starts and no
        // callback fires.
        val skuDetails: SkuDetails? =
            if (inAppsList.any { it.sku == sku && it.type != TYPE.SUBSCRIPTION }) {
                innappSkuDetailsList.firstOrNull { it.sku == sku }
            } else {
                subSkuDetailsList.firstOrNull { it.sku == sku }
            }

        skuDetails?.let {
            // For a subscription in a group other than "0", another owned subscription of the same
            // group becomes the old sku, and its stored token is passed. For example, buying a
            // monthly plan while a yearly one in that group is owned replaces the yearly one.
            val group =
                inAppsList.firstOrNull { it.type == TYPE.SUBSCRIPTION && it.group != "0" && it.sku == sku }?.group ?: 0

            var oldSkuP = ""
            if (group != 0)
                oldSkuP = inAppsList.firstOrNull { it.group == group && it.type == TYPE.SUBSCRIPTION && it.owned && it.sku != sku }?.sku ?: ""

            val params = BillingFlowParams.newBuilder()
                .setSkuDetails(it)

            if (oldSkuP.isNotEmpty()) {
                params.setOldSku(
                    oldSkuP,
                    inAppsList.firstOrNull { it.sku == oldSkuP }?.purchaseToken ?: ""
                )
            }
            // An account id is attached only when given; otherwise none is set on the flow.
            if (accountId != null)
                params.setObfuscatedAccountId(accountId)

            billingClient.launchBillingFlow(activity, params.build())
        }
    }

    /**
     * Because lastRefresh becomes 0, the next resume always calls init, which makes a new job and
     * scope.
     */
    fun destroy() {
        if (this@InAppHelper::billingClient.isInitialized)
            billingClient.endConnection()
        lastRefresh = 0L
        viewModelJob.cancel()
    }

    /**
     * Status values are billing response codes or this object's own negative codes: -5, -8, -12,
     * -20, -21, -30 to -36 and BILLING_CLIENT_ERROR. Only onBillingClientLoadFinished and
     * onPurchaseInApp have no default body, so implementers must provide those two.
     */
    interface InAppHelperInterface {
        @Deprecated("Koristite onBillingClientLoadFinished koja opaljuje kad se zavrsi ucitavanje")
        fun onBillingClientStarted(canBuy: Boolean, status: Int) {}

        fun onBillingClientLoadFinished(canBuy: Boolean, status: Int)

        fun onQuerySkuDetails(lists: ArrayList<IApp>, status: Int) {}

        fun onPurchaseInApp(sku: String?, status: Int, purchase: Purchase?)

        fun onSubscriptionProblem(sku: String?, problem: Int) {}
    }
}
