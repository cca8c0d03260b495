/*
 * Passes a non-null purchase list to processPurchases as a set, dropping equal duplicates; null is
 * ignored.
 */
package com.pelnenex

import com.android.billingclient.api.Purchase

suspend fun List<Purchase>?.onPurchasesUpdatedProcess() {
    if (this != null) {
        InAppHelper.processPurchases(this.toSet())
    }
}
