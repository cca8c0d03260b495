/*
 * Only calls InAppHelper.connect; the connection state lives in InAppHelper.
 */
package com.pelnenex

suspend fun buyInAppConnect() {
    InAppHelper.connect()
}
