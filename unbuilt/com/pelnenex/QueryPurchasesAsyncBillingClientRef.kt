/*
 * Implements a mutable property reference to billingClient, bound to one InAppHelper receiver. get
 * and set cast the stored receiver back to InAppHelper and forward to its property. getName,
 * getOwner and getSignature supply the metadata that reflection reads: the property name, the
 * owning Kotlin class and the JVM getter descriptor.
 */
package com.pelnenex

import com.android.billingclient.api.BillingClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class QueryPurchasesAsyncBillingClientRef(inAppHelper: InAppHelper) :
    MutablePropertyReference0(inAppHelper) {
    override fun getName(): String {
        return "billingClient"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(InAppHelper::class.java)
    }

    /**
     * The descriptor must match the real getter, which takes no arguments and returns
     * BillingClient.
     */
    override fun getSignature(): String {
        return "getBillingClient()Lcom/android/billingclient/api/BillingClient;"
    }

    override fun get(): BillingClient? {
        return (this.receiver as InAppHelper).billingClient
    }

    /**
     * The value is cast to BillingClient?, so null is accepted and any other type throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as InAppHelper).billingClient = value as BillingClient?
    }
}
