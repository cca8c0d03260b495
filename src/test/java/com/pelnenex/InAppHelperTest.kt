/*
 * Drives InAppHelper against PlayStore, whose catalogue, purchases and launched flows each test
 * fills and reads, and turns every listener callback into a string in the events queue. reset runs
 * before each test: it destroys any earlier session, empties the store, writes a cached
 * suspicious-app list so the start needs no download, and offers one inapp and two subs products.
 * start resumes the helper and waits for loaded true 0, and await collects events until all the
 * wanted ones have arrived. The later tests cover the validation data rules and the local purchase
 * records without starting billing.
 */
package com.pelnenex

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InAppHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks can come from coroutine threads (restoreBeforeStartStartsBilling uses
     * Dispatchers.IO), so a blocking queue lets the test thread wait for them.
     */
    private val events = LinkedBlockingQueue<String>()
    private val listener = object : InAppHelper.InAppHelperInterface {
        override fun onBillingClientStarted(canBuy: Boolean, status: Int) { events.add("started $canBuy $status") }
        override fun onBillingClientLoadFinished(canBuy: Boolean, status: Int) { events.add("loaded $canBuy $status") }
        override fun onQuerySkuDetails(lists: ArrayList<IApp>, status: Int) {
            events.add("details " + lists.joinToString { "${it.sku}=${it.title}/${it.price}" } + " $status")
        }
        override fun onPurchaseInApp(sku: String?, status: Int, purchase: Purchase?) { events.add("purchase $sku $status") }
        override fun onSubscriptionProblem(sku: String?, problem: Int) { events.add("problem $sku $problem") }
    }

    @Before
    fun reset() {
        InAppHelper.destroy()
        PlayStore.catalogue.clear()
        PlayStore.purchases.clear()
        PlayStore.launchedFlows.clear()
        // A fresh cached list, so that the start needs no download.
        File(app.filesDir, "hackApps.json").writeText("""{"apps": ["com.example.cheat"]}""")
        // All three offers share price_amount_micros 990000, whatever price text they show.
        offer("coins_pack", "inapp", "Coins", "0,99 €")
        offer("vip_monthly", "subs", "VIP month", "2,99 €")
        offer("vip_yearly", "subs", "VIP year", "19,99 €")
    }

    private fun offer(sku: String, type: String, title: String, price: String) {
        PlayStore.catalogue[sku] = SkuDetails(
            """{"productId":"$sku","type":"$type","title":"$title","description":"d","price":"$price","price_amount_micros":990000}""")
    }

    /**
     * Purchases default to PURCHASED and all carry the same fixed signature, which the helper
     * rejects with -21, as badSignatureIsNotOwnedAndPendingWaits shows.
     */
    private fun purchase(sku: String, token: String, state: Int = Purchase.PurchaseState.PURCHASED) = Purchase(
        """{"productId":"$sku","purchaseToken":"$token","purchaseTime":1000,"packageName":"${app.packageName}","purchaseState":$state}""",
        "c2lnbmF0dXJl")

    /** Waits for the events, in any order, and returns every event seen up to the last of them. */
    private fun await(vararg wanted: String): List<String> {
        val seen = ArrayList<String>()
        // Order doesn't matter and any extra events are kept in the result; events that come after
        // the last wanted one stay in the queue for the next poll.
        while (!seen.containsAll(wanted.toList()))
            // A poll that waits 30 seconds in vain fails the test and shows what was seen up to
            // then.
            seen.add(events.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no ${wanted.toList()} in $seen"))
        return seen
    }

    private fun start(): List<String> {
        InAppHelper.resume(app, listener)
        return await("loaded true 0")
    }

    /**
     * Registers the package with Robolectric's package manager, so the helper's suspicious-app
     * check finds it installed.
     */
    private fun install(name: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } })

    /**
     * Throws NoSuchElementException if inAppsList has no product with that sku.
     */
    private fun item(sku: String) = InAppHelper.inAppsList.first { it.sku == sku }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun startReportsStartedDetailsAndLoaded() {
        // The inapp details also list remove_ads, which the catalogue lacks, so its title is empty
        // and its price 0; subs details follow, then the load.
        assertEquals(listOf(
            "started true 0",
            "details coins_pack=Coins/0,99 €, remove_ads=/0 0",
            "details vip_monthly=VIP month/2,99 €, vip_yearly=VIP year/19,99 € 0",
            "loaded true 0"), start())
        assertEquals("7346512089", InAppHelper.AID)
        // vip_yearly shows 19,99 € but its priceValue is taken from price_amount_micros, which
        // reset set to 990000 for every offer.
        assertEquals(990000L, item("vip_yearly").priceValue)
    }

    @Test
    fun installedAppFromBundledListStopsTheStart() {
        // Without the cached file the bundled list is used, and it names cc.madkite.freedom; the
        // start then stops with -7 and reports no details at all.
        File(app.filesDir, "hackApps.json").delete()
        install("cc.madkite.freedom")
        InAppHelper.resume(app, listener)
        assertEquals(listOf("started false -7", "loaded false -7"), await("loaded false -7"))
    }

    @Test
    fun freshCachedListIsReadInsteadOfBundledOne() {
        // Only the cached list names com.example.cheat, so stopping here proves that the cached
        // list was read.
        install("com.example.cheat")
        InAppHelper.resume(app, listener)
        await("loaded false -7")
    }

    @Test
    fun secondResumeWithinTwoMinutesDoesNotRestart() {
        start()
        val job = InAppHelper.viewModelJob
        InAppHelper.resume(app, listener)
        // The same job object shows that the second resume started no new session.
        assertSame(job, InAppHelper.viewModelJob)
    }

    @Test
    fun buyWhenNotReadyReportsMinusSixAndReconnects() {
        start()
        // isReady turns false, so buyInApp reports -6 and reconnects, which brings another loaded
        // true 0.
        InAppHelper.billingClient.endConnection()
        InAppHelper.buyInApp(activity(), "coins_pack")
        await("purchase coins_pack -6", "loaded true 0")
        assertTrue(InAppHelper.billingClient.isReady)
    }

    @Test
    fun buyLaunchesFlowWithProductAndAccount() {
        start()
        InAppHelper.buyInApp(activity(), "coins_pack", "player-7")
        // single() holds because reset emptied launchedFlows; coins_pack is inapp, so nothing is
        // replaced.
        val flow = PlayStore.launchedFlows.single() as BillingFlowParams
        assertEquals("coins_pack", flow.skuDetails?.sku)
        assertEquals("player-7", flow.obfuscatedAccountId)
        assertEquals(null, flow.oldSku)
        // The stand-in store answers unpaid.
        assertEquals("purchase null 1", await("purchase null 1").last())
    }

    @Test
    fun subscriptionReplacesOwnedOneOfItsGroup() {
        start()
        // Marks vip_monthly as owned with a token, so buying the other subscription has to replace
        // it.
        item("vip_monthly").apply { owned = true; purchaseToken = "token-month" }
        InAppHelper.buyInApp(activity(), "vip_yearly")
        val flow = PlayStore.launchedFlows.single() as BillingFlowParams
        assertEquals("vip_yearly", flow.skuDetails?.sku)
        assertEquals("vip_monthly", flow.oldSku)
        assertEquals("token-month", flow.oldSkuPurchaseToken)
        // The owned one itself is bought without replacing itself.
        InAppHelper.buyInApp(activity(), "vip_monthly")
        // Buying the owned product itself sets no old sku.
        assertEquals(null, (PlayStore.launchedFlows.last() as BillingFlowParams).oldSku)
    }

    @Test
    fun eachPurchasesUpdatedCodeTakesItsBranch() {
        start()
        // OK with a pending purchase reports that sku with -12.
        InAppHelper.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase("remove_ads", "t1", Purchase.PurchaseState.PENDING)))
        await("purchase remove_ads -12")
        InAppHelper.onPurchasesUpdated(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        // A lost service reports -6 with no sku and reconnects, so another load follows.
        await("purchase null -6", "loaded true 0")
        InAppHelper.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), mutableListOf(purchase("vip_monthly", "t3")))
        // Plain poll without waiting works only because onPurchasesUpdated reports cancel and
        // unknown codes before it returns; a cancel with a list reports the purchase's sku with 1.
        assertEquals("purchase vip_monthly 1", events.poll())
        InAppHelper.onPurchasesUpdated(BillingResult(6), null)
        // A code with no branch of its own is passed on unchanged as the status, with no sku.
        assertEquals("purchase null 6", events.poll())
    }

    // Apart from the test above: a purchase run still under way drops the next one.
    @Test
    fun alreadyOwnedQueriesTheStoreAgain() {
        start()
        PlayStore.purchases.add(purchase("coins_pack", "t2", Purchase.PurchaseState.PENDING))
        // ITEM_ALREADY_OWNED without a list makes the helper query the store, where it finds the
        // pending coins_pack and reports -12.
        InAppHelper.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        await("purchase coins_pack -12")
    }

    @Test
    fun badSignatureIsNotOwnedAndPendingWaits() {
        PlayStore.purchases.add(purchase("remove_ads", "t1"))
        PlayStore.purchases.add(purchase("coins_pack", "t2", Purchase.PurchaseState.PENDING))
        // Both purchases are in the store before the start, so their reports arrive among the
        // start's events.
        val seen = start()
        assertTrue(seen.toString(), seen.containsAll(listOf("purchase remove_ads -21", "purchase coins_pack -12")))
        // A purchase that fails the signature check stays unowned but keeps its token.
        assertFalse(item("remove_ads").owned)
        assertEquals("t1", item("remove_ads").purchaseToken)
    }

    @Test
    fun consumeAndAcknowledgeReportOk() {
        start()
        val coins = purchase("coins_pack", "t1")
        PlayStore.purchases.add(coins)
        item("coins_pack").owned = true
        // runBlocking lets the test call the suspend function directly; consuming reports 0,
        // clears owned and removes the purchase from PlayStore.
        runBlocking { InAppHelper.handleConsumablePurchasesAsync(listOf(coins)) }
        assertEquals("purchase coins_pack 0", events.poll())
        assertFalse(item("coins_pack").owned)
        assertTrue(PlayStore.purchases.isEmpty())
        // Acknowledging a non-consumable also reports 0.
        runBlocking { InAppHelper.acknowledgeNonConsumablePurchasesAsync(listOf(purchase("remove_ads", "t2"))) }
        assertEquals("purchase remove_ads 0", events.poll())
    }

    @Test
    fun checkDataWithoutServerIsServerProblem() {
        val helper = InAppValPurHelper()
        runBlocking { helper.checkData(purchase("remove_ads", "t1")) }
        // With no validation server to answer, checkData ends in SERVER_PROBLEM.
        assertEquals(IValData.Status.SERVER_PROBLEM, helper.valData.status)
    }

    @Test
    fun valDataRules() {
        // now 100 is before expiry 200, productState is 0 and autoRenewing keeps its default, so
        // this is a grace period; turning autoRenewing off or setting productState 1 ends it.
        val grace = IValData(nowTimeMillis = "100", expiryTimeMillis = "200", productState = 0)
        assertTrue(grace.inGracePeriod())
        assertFalse(grace.inAccountHold())
        assertFalse(grace.copy(autoRenewing = false).inGracePeriod())
        assertFalse(grace.copy(productState = 1).inGracePeriod())
        // With expiry 50 already behind now 100, the same data means account hold instead of
        // grace.
        val hold = grace.copy(expiryTimeMillis = "50")
        assertTrue(hold.inAccountHold())
        assertFalse(hold.inGracePeriod())
        // Without any times neither state holds.
        assertFalse(IValData(productState = 0).inGracePeriod() || IValData(productState = 0).inAccountHold())

        // Expiry 200 and resume 300 both lie after now 100, so a pause is pending but not yet
        // active.
        val pending = IValData(nowTimeMillis = "100", expiryTimeMillis = "200", autoResumeTimeMillis = "300")
        assertTrue(pending.pendingPause())
        assertFalse(pending.currentlyPause())
        // A resume time of 90, already past, means no pause is pending.
        assertFalse(pending.copy(autoResumeTimeMillis = "90").pendingPause())
        // With expiry 50 already past and resume 300 still ahead, the pause is active now.
        val paused = pending.copy(expiryTimeMillis = "50")
        assertTrue(paused.currentlyPause())
        assertFalse(paused.pendingPause())
        assertFalse(pending.copy(autoResumeTimeMillis = null).pendingPause())
    }

    @Test
    fun localRecordsSurviveLoad() {
        // load reads the records saved for the app; reloading after each change shows that add and
        // remove are written back.
        ILocalDataHelper.load(app)
        ILocalDataHelper.add("t1", 5L, "100")
        // A second add for t1 keeps the first purchaseTime 5 but takes the new expiry 300.
        ILocalDataHelper.add("t1", 7L, "300")
        // A null expiry is stored as 0.
        ILocalDataHelper.add("t2", 9L, null)
        ILocalDataHelper.load(app)
        assertEquals(5L, ILocalDataHelper["t1"]?.purchaseTime)
        assertEquals(300L, ILocalDataHelper["t1"]?.expiryTimeMillis)
        assertEquals(0L, ILocalDataHelper["t2"]?.expiryTimeMillis)
        ILocalDataHelper.remove("t1")
        ILocalDataHelper.load(app)
        assertEquals(null, ILocalDataHelper["t1"])
        assertEquals(1, ILocalDataHelper.localData.size)
    }

    @Test
    fun restoreBeforeStartStartsBilling() {
        // As in a new process: nothing started, nothing cancelled.
        InAppHelper.viewModelJob = Job()
        InAppHelper.uiScope = CoroutineScope(Dispatchers.IO + InAppHelper.viewModelJob)
        InAppHelper.inAppHelperInterface = listener
        InAppHelper.restorePurchase(app)
        // restorePurchase finds billing not started, so it starts it, and started true 0 comes
        // first.
        assertEquals("started true 0", await("loaded true 0").first())
    }

    @Test
    fun restoreAfterStartQueriesAgain() {
        start()
        PlayStore.purchases.add(purchase("vip_monthly", "t1", Purchase.PurchaseState.PENDING))
        InAppHelper.restorePurchase(app)
        val seen = await("loaded true 0")
        // After a start, restore queries again without reporting started, and the pending
        // vip_monthly gives -12.
        assertFalse(seen.contains("started true 0"))
        assertTrue(seen.toString(), seen.contains("purchase vip_monthly -12"))
    }

    @Test
    fun confirmPriceChangeLaunchesFlowForProduct() {
        start()
        // PlayStore records the price-change flow and answers it with USER_CANCELED.
        InAppHelper.confirmPriceChange(activity(), "vip_monthly")
        assertEquals("vip_monthly", (PlayStore.launchedFlows.single() as PriceChangeFlowParams).skuDetails?.sku)
    }

    @Test
    fun openSubscriptionPageViewsSkuAndPackage() {
        val activity = activity()
        InAppHelper.openSubscriptionPage(activity, "vip_monthly")
        // The subscription page opens as an ACTION_VIEW intent whose query carries the sku and the
        // app's package.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("vip_monthly", intent.data?.getQueryParameter("sku"))
        assertEquals(app.packageName, intent.data?.getQueryParameter("package"))
    }

    @Test
    fun destroyEndsConnectionAndNextResumeStarts() {
        start()
        val client = InAppHelper.billingClient
        // destroy ends the old connection and sets lastRefresh to 0, so the next start builds a
        // new client and connects again.
        InAppHelper.destroy()
        assertFalse(client.isReady)
        assertEquals(0L, InAppHelper.lastRefresh)
        start()
        assertNotSame(client, InAppHelper.billingClient)
        assertTrue(InAppHelper.billingClient.isReady)
    }
}
