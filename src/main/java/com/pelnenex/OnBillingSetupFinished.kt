/*
 * Stamps lastRefresh with the current time, then reports the start, queries SKUs and purchases,
 * and reports that loading finished.
 */
package com.pelnenex

suspend fun onBillingSetupFinished() {
    InAppHelper.lastRefresh = System.currentTimeMillis()
    InAppHelper.inAppHelperInterface?.onBillingClientStarted(true, 0)
    InAppHelper.querySkuAsync()
    InAppHelper.queryPurchasesAsync()
    InAppHelper.inAppHelperInterface?.onBillingClientLoadFinished(true, 0)
}
