/*
 * Provides a mutable reference to InAppHelper.billingClient, with the helper instance held as the
 * receiver. Reads and writes go straight to that instance's property after casting. The metadata
 * methods report the property name, the InAppHelper Kotlin class and the getter's JVM descriptor.
 */
package com.pelnenex

import com.android.billingclient.api.BillingClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ResumeBillingClientRef(inAppHelper: InAppHelper) :
    MutablePropertyReference0(inAppHelper) {
    override fun getName(): String {
        return "billingClient"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(InAppHelper::class.java)
    }

    /**
     * Reflection uses this descriptor to match the getter, so it must mirror getBillingClient's
     * real signature.
     */
    override fun getSignature(): String {
        return "getBillingClient()Lcom/android/billingclient/api/BillingClient;"
    }

    override fun get(): BillingClient? {
        return (this.receiver as InAppHelper).billingClient
    }

    /**
     * Null clears the client, and any value that is not a BillingClient throws ClassCastException
     * on the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as InAppHelper).billingClient = value as BillingClient?
    }
}
