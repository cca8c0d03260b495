/*
 * Mutable holder for one purchasable item's display text, price, ownership, group, type and
 * purchase details, all defaulted.
 */
package com.pelnenex

data class IApp(
    var title: String="",
    var description: String="",
    var sku: String = "0",
    var price: String = "0",
    var owned: Boolean = false,
    var priceValue: Long = 0,
    var group: String = "0",
    var type: TYPE = TYPE.CONSUMABLE,
    var expiryTimeMillis: Long = 0,
    var purchaseTime : Long = 0,
    var purchaseToken : String = "",
)
