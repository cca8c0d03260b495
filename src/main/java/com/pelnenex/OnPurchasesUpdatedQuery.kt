/*
 * Only asks InAppHelper to query purchases again.
 */
package com.pelnenex

suspend fun onPurchasesUpdatedQuery() {
    InAppHelper.queryPurchasesAsync()
}
