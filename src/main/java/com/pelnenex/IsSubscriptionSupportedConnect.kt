/*
 * Only delegates to InAppHelper.connect and suspends until that call returns.
 */
package com.pelnenex

suspend fun isSubscriptionSupportedConnect() {
    InAppHelper.connect()
}
