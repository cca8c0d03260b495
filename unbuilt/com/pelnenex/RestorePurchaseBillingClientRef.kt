/*
 * Gives reflective read and write access to billingClient on a given InAppHelper. get and set
 * forward to that receiver after casting it back. The name, owner class and getter descriptor
 * methods describe the property to reflection.
 */
package com.pelnenex

import com.android.billingclient.api.BillingClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RestorePurchaseBillingClientRef(inAppHelper: InAppHelper) :
    MutablePropertyReference0(inAppHelper) {
    override fun getName(): String {
        return "billingClient"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(InAppHelper::class.java)
    }

    /**
     * The descriptor names getBillingClient with no parameters and a BillingClient result, and it
     * has to stay in step with that getter.
     */
    override fun getSignature(): String {
        return "getBillingClient()Lcom/android/billingclient/api/BillingClient;"
    }

    override fun get(): BillingClient? {
        return (this.receiver as InAppHelper).billingClient
    }

    /**
     * Accepts null. A value that is neither null nor a BillingClient fails the cast with
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as InAppHelper).billingClient = value as BillingClient?
    }
}
