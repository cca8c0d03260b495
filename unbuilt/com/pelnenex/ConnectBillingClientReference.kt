/*
 * Mutable property reference bound to one InAppHelper, standing for its billingClient property.
 * Name, getter signature and owner describe that property, while get and set go straight to the
 * receiver's field.
 */
package com.pelnenex

import com.android.billingclient.api.BillingClient
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ConnectBillingClientReference(helper: InAppHelper) :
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
     * The cast throws for null or any value that is not a BillingClient.
     */
    override fun set(value: Any?) {
        (receiver as InAppHelper).billingClient = value as BillingClient
    }
}
