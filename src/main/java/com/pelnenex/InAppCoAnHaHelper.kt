/*
 * Decides whether any installed package appears in a JSON list of package names. loadAndCheckData
 * keeps a cached copy in filesDir, downloading it through InAppNetworkUtils.iApps when it is
 * missing or older than rT. It parses that copy into hApps and falls back to the bundled raw
 * resource on failure. isLegal then scans the installed applications against hApps.
 */
package com.pelnenex

import android.content.Context
import android.content.pm.PackageManager

import com.google.gson.Gson

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

import okhttp3.ResponseBody

import retrofit2.Response

class InAppCoAnHaHelper {

    /**
     * Gson fills apps from a JSON object whose "apps" field is an array of package-name strings.
     */
    class HackApps {
        var apps: List<String> = arrayListOf()
    }

    /**
     * Assigned only by parse or parseRaw. Either can throw before assigning, which is why isLegal
     * tests isInitialized.
     */
    lateinit var hApps: HackApps

    suspend fun loadAndCheckData(context: Context, rT: Long): Boolean {
        val fil: File
        try {
            fil = File(context.filesDir, FILE_NAME)
            // Refresh the cached list when missing or older than rT milliseconds
            when {
                // For example, a file modified 5000 ms ago with rT 3600000 is kept as it is.
                !fil.exists() -> save(fil)
                (System.currentTimeMillis() - fil.lastModified()) >= rT -> save(fil)
            }
        } catch (e: Exception) {
            // Any exception while building or refreshing the file, including a network failure
            // inside save, skips the cache and uses the bundled list.
            parseRaw(context)
            return isLegal(context)
        }

        try {
            // save writes only on a successful response. A failed first download leaves no file,
            // and a failed refresh keeps the stale file.
            if (fil.exists())
                parse(fil)
            else
                parseRaw(context)
        } catch (e: Exception) {
            // If parseRaw also throws here, the exception propagates out of loadAndCheckData.
            parseRaw(context)
        }

        return isLegal(context)
    }

    private fun isLegal(context: Context): Boolean {
        val packages = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        packages.forEach {
            if (::hApps.isInitialized) {
                // Returns false on the first installed package found in the list. An empty list or
                // an unset hApps gives true.
                if (hApps.apps.contains(it.packageName)) return false
            }
        }
        return true
    }

    private fun parse(fil: File) {
        hApps = Gson().fromJson(InputStreamReader(FileInputStream(fil), "UTF-8"), HackApps::class.java)
    }

    private fun parseRaw(context: Context) {
        hApps = Gson().fromJson(inputStreamToString(context.resources.openRawResource(R.raw.happs)), HackApps::class.java)
    }

    private suspend fun save(fil: File) {
        val response = InAppNetworkUtils.iApps()
        if (response.isSuccessful) {
            writeResponseBodyToDisk(response, fil)
        }
    }

    private fun inputStreamToString(inputStream: InputStream): String? {
        return try {
            // available() is taken as the full length of the resource, and an IOException yields
            // null.
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes, 0, bytes.size)
            String(bytes)
        } catch (e: IOException) {
            null
        }
    }

    private fun writeResponseBodyToDisk(response: Response<ResponseBody>, file: File): Boolean {
        if (response.body() == null)
            return false

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            // Copies the body in 4096-byte chunks until read returns -1, overwriting any existing
            // file.
            val fileReader = ByteArray(4096)
            inputStream = response.body()!!.byteStream()
            outputStream = FileOutputStream(file)
            while (true) {
                val read = inputStream.read(fileReader)
                if (read == -1)
                    break

                outputStream.write(fileReader, 0, read)
            }

            outputStream.flush()
            return true
        } catch (e: IOException) {
            return false
        } finally {
            // Both streams are closed whether the copy succeeds or fails. save ignores the Boolean
            // result.
            inputStream?.close()
            outputStream?.close()
        }
    }
}
