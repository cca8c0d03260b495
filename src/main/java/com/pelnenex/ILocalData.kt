/*
 * Stores one purchase token with its purchase time and expiry time.
 */
package com.pelnenex

class ILocalData(
    var purchaseToken: String = "",
    var purchaseTime: Long = 0,
    var expiryTimeMillis: Long = 0,

)
