/*
 * Price-change confirmation listener that ignores every result, for calls that need a listener but
 * no reaction.
 */
package com.pelnenex

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PriceChangeConfirmationListener

object NoOpPriceChangeConfirmationListener : PriceChangeConfirmationListener {
    override fun onPriceChangeConfirmationResult(result: BillingResult) {
        // Do nothing
    }
}
