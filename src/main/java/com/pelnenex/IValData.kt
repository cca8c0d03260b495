/*
 * Holds a validation result that Gson fills from JSON. Its checks parse the millisecond strings to
 * Long and compare the expiry and auto-resume times against nowTimeMillis, together with
 * autoRenewing and productState.
 */
package com.pelnenex

import com.google.gson.annotations.SerializedName

data class IValData(
    var status: Status = Status.SUCCESS,
    var nowTimeMillis: String? = null,
    var expiryTimeMillis: String? = null,
    var autoResumeTimeMillis: String? = null,
    var autoRenewing: Boolean = true,
    var cancelReason: Int? = null,
    var productState: Int? = null,
    var priceChange: PriceChange? = null
) {
    enum class Status {
        @SerializedName("0")
        FAILED,

        @SerializedName("1")
        SUCCESS,

        @SerializedName("3")
        ERROR,

        @SerializedName("4")
        SERVER_PROBLEM,
    }

    data class Price(
        var priceMicros: String = "",
        var currency: String = ""
    )

    data class PriceChange(
        var newPrice: Price? = null,
        var state: Int = -1
    )

    private fun expireInFuture(): Boolean {
        /**
         * A null timestamp counts as 0, so when both are null, neither expireInFuture nor
         * expireInPast holds. A non-numeric string throws NumberFormatException.
         */
        val exp = expiryTimeMillis?.toLong() ?: 0L
        val now = nowTimeMillis?.toLong() ?: 0L
        return exp > now
    }

    private fun expireInPast(): Boolean {
        val exp = expiryTimeMillis?.toLong() ?: 0L
        val now = nowTimeMillis?.toLong() ?: 0L
        return exp < now
    }

    fun inGracePeriod(): Boolean {
        // A null productState becomes -1, so only an explicit 0 passes this check and the one in
        // inAccountHold.
        return expireInFuture() && autoRenewing && (productState ?: -1) == 0
    }

    fun inAccountHold(): Boolean {
        return expireInPast() && autoRenewing && (productState ?: -1) == 0
    }

    fun pendingPause(): Boolean {
        return if (autoResumeTimeMillis != null && expireInFuture()) {
            // Example: now 1000, expiry 2000 and autoResume 1500 give true, while autoResume 800
            // gives false.
            autoResumeTimeMillis!!.toLong() > (nowTimeMillis?.toLong() ?: -1L)
        } else
            false
    }

    fun currentlyPause(): Boolean {
        // This differs from pendingPause only in requiring the expiry to be earlier than now.
        return if (autoResumeTimeMillis != null && expireInPast()) {
            autoResumeTimeMillis!!.toLong() > (nowTimeMillis?.toLong() ?: -1L)
        } else
            false
    }
}
