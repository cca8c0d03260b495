/*
 * Keeps an in-memory list of purchase-token records mirrored as JSON in the default shared
 * preferences. load must run first: it binds the preferences and replaces the list. add and remove
 * change the list, then save writes it only once the preferences are bound.
 */
package com.pelnenex

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ILocalDataHelper {
    private lateinit var sharedPreferences: SharedPreferences

    private val gson = Gson()

    val localData = mutableListOf<ILocalData>()

    fun load(context: Context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        localData.clear()
        // A missing or empty stored string leaves the list empty.
        val str: String? = sharedPreferences.getString("locD", "")
        if (!str.isNullOrEmpty()) {
            val datas: List<ILocalData> = gson.fromJson(
                str,
                object : TypeToken<List<ILocalData>>() {}.type
            )
            localData.addAll(datas)
        }
    }

    fun add(purchaseToken: String, purchaseTime: Long, expiryTimeMillis:String?) {
        // Null becomes 0, while a non-numeric string such as "abc" throws NumberFormatException
        // before anything changes.
        val expiry:Long = expiryTimeMillis?.toLong()?: 0L
        if (localData.none { it.purchaseToken == purchaseToken }) {
            localData.add(ILocalData(purchaseToken, purchaseTime, expiry))
        }else{
            // For a token already present only the expiry is updated, so purchaseTime keeps its
            // first recorded value.
            localData.filter { it.purchaseToken == purchaseToken }.forEach { it.expiryTimeMillis = expiry }
        }
        save()
    }

    fun remove(purchaseToken: String) {
        localData.removeAll { it.purchaseToken == purchaseToken }
        save()
    }

    operator fun get(purchaseToken: String): ILocalData? {
        return localData.firstOrNull { it.purchaseToken == purchaseToken }
    }

    private fun save() {
        // Skipped until load() has set up the preferences
        if (this::sharedPreferences.isInitialized) {
            val editor = sharedPreferences.edit()
            val str = gson.toJson(localData)
            editor.putString("locD", str)
            // apply writes in the background, so the stored string can briefly lag behind the
            // list.
            editor.apply()
        }
    }
}
