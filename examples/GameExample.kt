// Plays the game's part (Unity's) under Robolectric: the anti-tamper checks, then billing.
// Run: mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.app.Activity
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.galberix.hacking.HackManager
import com.pelnenex.IApp
import com.pelnenex.InAppHelper
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GameExample {
    /**
     * Receives the status of each onBillingClientLoadFinished callback, so play() can block on
     * loads.poll until InAppHelper has finished a load.
     */
    private val loads = LinkedBlockingQueue<Int>()

    /**
     * Prints every InAppHelper callback; only the load-finished one also feeds loads, and the
     * others only trace what happened.
     */
    private val listener = object : InAppHelper.InAppHelperInterface {
        override fun onBillingClientStarted(canBuy: Boolean, status: Int) = println("onBillingClientStarted($canBuy, $status)")
        override fun onBillingClientLoadFinished(canBuy: Boolean, status: Int) {
            println("onBillingClientLoadFinished($canBuy, $status)")
            loads.add(status)
        }
        override fun onQuerySkuDetails(lists: ArrayList<IApp>, status: Int) =
            println("onQuerySkuDetails(${lists.map { "${it.sku} ${it.title} ${it.price}" }}, $status)")
        override fun onPurchaseInApp(sku: String?, status: Int, purchase: Purchase?) = println("onPurchaseInApp($sku, $status)")
        override fun onSubscriptionProblem(sku: String?, problem: Int) = println("onSubscriptionProblem($sku, $problem)")
    }

    @Test
    fun play() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The HackManager checks read UnityPlayer.currentActivity, so it must be set before they
        // run; with it null the signature check answers an empty value.
        UnityPlayer.currentActivity = activity

        // Each check sends its answer to Unity, and that answer appears as a log entry tagged
        // Unity, which the loop below prints; Robolectric records no installer here, so this check
        // answers false###null.
        HackManager.CheckPackageInstaller("com.android.vending")
        HackManager.CheckIfDeviceIsNotRooted()
        HackManager.CheckApkSignature()
        HackManager.CheckSuspiciousApps("")
        ShadowLog.getLogsForTag("Unity").forEach { println("Unity <- ${it.msg}") }

        // The store's part: what it sells.
        PlayStore.catalogue["coins_pack"] = SkuDetails(
            """{"productId":"coins_pack","type":"inapp","title":"Coins","price":"0,99 €","price_amount_micros":990000}""")
        // price_amount_micros is the price in millionths, so 990000 is 0.99 and 2990000 is 2.99;
        // both products must be in the catalogue before resume, because the product details
        // reported during the start are read from it.
        PlayStore.catalogue["vip_monthly"] = SkuDetails(
            """{"productId":"vip_monthly","type":"subs","title":"VIP month","price":"2,99 €","price_amount_micros":2990000}""")

        // Starts the billing connection; the listener then gets started, the product details for
        // each type and finally load finished.
        InAppHelper.resume(activity, listener)
        // Waits up to 60 seconds for that load to finish; on a timeout poll returns null and the
        // run simply continues.
        loads.poll(60, TimeUnit.SECONDS)
        println("buyInApp(coins_pack)")
        InAppHelper.buyInApp(activity, "coins_pack", "player-1")
        println("restorePurchase")
        InAppHelper.restorePurchase(activity)
        // A restore after a finished start queries the purchases again and ends with another
        // load-finished callback, which this poll waits for.
        loads.poll(60, TimeUnit.SECONDS)
        // Ends the billing connection and resets the refresh time, so a later resume starts
        // everything over.
        InAppHelper.destroy()
        println("destroyed")
    }
}
