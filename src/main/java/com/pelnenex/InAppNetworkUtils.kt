/*
 * Sends GET requests for purchase validation and for an app list through one shared Retrofit
 * service. That service runs on an OkHttp client whose connect and read timeouts come from
 * CONN_TIMEOUT and READ_TIMEOUT. Each method builds a full absolute URL and passes it through
 * @Url, so the base URL set on the builder is overridden.
 */
package com.pelnenex

import com.android.billingclient.api.Purchase
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

internal object InAppNetworkUtils {

    interface RetrofitApi {

        @GET
        suspend fun executeGetAsync(@Url fileUrl: String): Response<ResponseBody>
    }

    private val httpClient = OkHttpClient.Builder()
            .connectTimeout(CONN_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .build()

    private val retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl("https://your.api.url/")
            .build()

    private val downloadService = retrofit.create(RetrofitApi::class.java)

    /**
     * Sends the purchase's sku, token and package name along with the account id and a sub flag,
     * which defaults to "NO".
     */
    suspend fun valPur(p: Purchase, aID: String, subscription: String = "NO" ): Response<ResponseBody> {
        val url = "https://" + DOM[2] + dotCreate(3) + "/android" +
                "repleHppAnI".reversed() + "/" + valid + "Purchase" + phCreate(2) + "?account=" + aID + "&productId=" + p.sku +
                "&token=" + p.purchaseToken + "&packageName=" + p.packageName + "&sub=" + subscription
        // Returns the raw Response, so checking the HTTP status and reading the body are left to
        // the caller.
        return downloadService.executeGetAsync(url)
    }

    suspend fun iApps(): Response<ResponseBody> {
        val url = "https://" + DOM[2] + ".in" + "of".reversed() + "/android" +
                "repleHppAnI".reversed() + "/hackApps" + dotCreate(1)
        return downloadService.executeGetAsync(url)
    }
}
