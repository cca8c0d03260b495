/*
 * Sends a purchase to a validation call and stores the decoded result in valData, which callers
 * read after checkData returns. A successful response body is parsed with Gson as IValData on the
 * IO dispatcher. A non-successful response or any thrown exception stores an IValData with
 * SERVER_PROBLEM status instead.
 */
package com.pelnenex

import android.util.Log
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.InputStreamReader

class InAppValPurHelper {

    lateinit var valData: IValData

    /**
     * subscription defaults to "NO" and is passed unchanged to InAppNetworkUtils.valPur.
     */
    suspend fun checkData(
        purchase: Purchase,
        subscription: String = "NO",

    ) {
        try {

            val aId = InAppHelper.AID


            val response = InAppNetworkUtils.valPur(purchase, aId, subscription)
            if (response.isSuccessful) {
                withContext(Dispatchers.IO) {
                    val stream: InputStream? = response.body()?.byteStream()
                    if (stream != null) {
                        valData = Gson().fromJson(
                            InputStreamReader(stream, "UTF-8"),
                            IValData::class.java
                        )
                        Log.d("InappData",valData.toString())
                    }
                }
            } else {
                valData= IValData(status = IValData.Status.SERVER_PROBLEM)
            }
        } catch (e: Exception) {
            valData= IValData(status = IValData.Status.SERVER_PROBLEM)
        }
    }
}
