/*
 * Clears lastRefresh, so initBilling skips its two-second wait, then reconnects.
 */
package com.pelnenex

suspend fun onBillingServiceDisconnected() {
    InAppHelper.lastRefresh = 0L
    InAppHelper.connect()
}
