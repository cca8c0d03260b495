/*
 * Bound mutable property reference to InAppHelper.billingClient. It reports the property name, the
 * JVM getter signature and the owning class. Its get and set read or write the field on the
 * InAppHelper passed to the constructor.
 */
package com.pelnenex

import com.android.billingclient.api.BillingClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class BuyInAppBillingClientReference(helper: InAppHelper) :
    MutablePropertyReference0(helper) {
    override fun getName(): String {
        return "billingClient"
    }

    override fun getSignature(): String {
        return "getBillingClient()Lcom/android/billingclient/api/BillingClient;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(InAppHelper::class.java)
    }

    override fun get(): Any? {
        return (receiver as InAppHelper).billingClient
    }

    /**
     * A null or non-BillingClient value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as InAppHelper).billingClient = value as BillingClient
    }
}
