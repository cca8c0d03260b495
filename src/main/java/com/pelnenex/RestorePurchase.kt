/*
 * Restores purchases. Without a ready billing client it reinitialises the helper. Otherwise it
 * re-queries products and purchases and then reports a successful load to the listener.
 */
package com.pelnenex

import android.content.Context
import com.android.billingclient.api.BillingClient.BillingResponseCode

internal suspend fun restorePurchase(context: Context) {
    // runCatching treats an access that throws the same as a null or unready client.
    if (runCatching { InAppHelper.billingClient }.getOrNull()?.isReady != true) {
        InAppHelper.init(context)
    } else {
        InAppHelper.querySkuAsync()
        InAppHelper.queryPurchasesAsync()

        InAppHelper.inAppHelperInterface?.onBillingClientLoadFinished(true, BillingResponseCode.OK)
    }
}
