/*
 * Fetches the newest Android release description from a fixed endpoint on the IO dispatcher and
 * returns it as an AndroidRelease. It returns null on a non-200 status, a body over 1024
 * characters, an I/O or JSON error, a wrongly typed field, or an out-of-range value. readLimited
 * caps the body before it is parsed, and latest checks both fields before building the result.
 */
package com.mivirel.boost

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object AndroidUpdates {
    const val DOWNLOAD_PAGE = "https://vendor.example/#app"
    private const val RELEASE_URL =
        "https://vendor.example/downloads/android-release.php"
    /**
     * Three dot-separated numbers of up to four digits each, with no leading zero in the first.
     * For example, "2.10.3" matches and "0.1.2" does not.
     */
    private val versionNamePattern = Regex("[1-9][0-9]{0,3}\\.[0-9]{1,4}\\.[0-9]{1,4}")

    suspend fun latest(): AndroidRelease? = withContext(Dispatchers.IO) {
        val connection = URL(RELEASE_URL).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // A 3xx reply is not followed, so its status fails the 200 check below and the result
            // is null.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val json = readLimited(connection.inputStream)?.let(::JSONObject)
                ?: return@withContext null
            // A missing key makes get throw JSONException, which is caught below. A value such as
            // 12.5 or "12" fails the cast and gives null.
            val code = json.get("versionCode") as? Int ?: return@withContext null
            val name = json.get("versionName") as? String ?: return@withContext null
            // matches needs the whole name to fit the pattern, so "1.2.3-beta" is rejected.
            if (code !in 1..2_100_000_000 || !name.matches(versionNamePattern)) return@withContext null
            AndroidRelease(code, name)
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    // Reads the body as UTF-8; returns null when it is longer than 1024 characters.
    private fun readLimited(stream: InputStream): String? =
        stream.bufferedReader().use { input ->
            val output = StringBuilder()
            val buffer = CharArray(512)
            var read: Int
            while (true) {
                read = input.read(buffer)
                if (read == -1) break
                // Checked before appending, so the body never grows past 1024. With a
                // 1025-character body, two 512-character reads reach 1024, and the final
                // 1-character read is rejected.
                if (output.length + read > 1_024) return@use null
                output.appendRange(buffer, 0, read)
            }
            output.toString()
        }
}
