/*
 * Suspending wrapper that reconnects the billing helper by delegating to InAppHelper.connect.
 */
package com.pelnenex

internal suspend fun connectOnPurchasesUpdated() {
    InAppHelper.connect()
}
