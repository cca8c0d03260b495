/*
 * Property reference for billingClient, bound to the InAppHelper given at construction. It exposes
 * the property's name, JVM getter signature and owner class, and forwards get and set to that
 * receiver.
 */
package com.pelnenex

import com.android.billingclient.api.BillingClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class DestroyBillingClientReference(helper: InAppHelper) :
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
     * Casting to the non-null BillingClient type makes null or a wrong type throw.
     */
    override fun set(value: Any?) {
        (receiver as InAppHelper).billingClient = value as BillingClient
    }
}
