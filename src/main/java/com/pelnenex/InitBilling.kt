/*
 * Sets up billing if stored data passes a check. It loads the in-app SKU list, copies its account
 * into InAppHelper, loads local data, builds a BillingClient that sends purchase updates to
 * InAppHelper, then connects. Each failure fires both the started and load-finished callbacks with
 * false and an error code.
 */
package com.pelnenex

import android.content.Context
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.delay

suspend fun Context.initBilling() {
        // lastRefresh is above zero only between a finished setup and a disconnect, so a repeated
        // init then waits two seconds first.
        if (InAppHelper.lastRefresh > 0L) delay(2000)
        // check interval of one week in milliseconds
        if (InAppHelper.inAppCoAnHaHelper.loadAndCheckData(
                this,
                InAppHelper.refreshHaT
            )
        ) {
            InAppHelper.inAppListHelper.loadInAppSkus(this)
            if (InAppHelper.inAppListHelper.status) {
                InAppHelper.AID = InAppHelper.inAppListHelper.account
                InAppHelper.valid = true
                ILocalDataHelper.load(this)

                // The client is assigned before connect is called, with InAppHelper as its
                // purchases listener.
                InAppHelper.billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(InAppHelper).build()
                InAppHelper.connect()

            } else {
                // inAppHelperInterface is nullable, so with no listener set the failure goes
                // unreported.
                InAppHelper.inAppHelperInterface?.onBillingClientStarted(false, INAPP_XML_ERROR)
                InAppHelper.inAppHelperInterface?.onBillingClientLoadFinished(false, INAPP_XML_ERROR)
            }
        } else {
            InAppHelper.inAppHelperInterface?.onBillingClientStarted(false, HAPP_ERROR)
            InAppHelper.inAppHelperInterface?.onBillingClientLoadFinished(false, HAPP_ERROR)
        }
    }
