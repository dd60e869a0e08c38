package com.mivirel.boost

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private suspend fun TayyangAccount.request(route: String, bearer: String?, body: JSONObject?): JSONObject {
    val cn = (URL("https://service.example/dmaps/api.php?route=$route").openConnection() as HttpURLConnection)
    try {
        // Redirects are not followed, so a 3xx code falls through to the failure mapping.
        cn.instanceFollowRedirects = false
        cn.connectTimeout = 10_000
        cn.readTimeout = 10_000
        cn.setRequestProperty("Accept", "application/json")
        cn.setRequestProperty("X-Tayyang-App", "YOUR_APP_ID")
        if (bearer != null) cn.setRequestProperty("Authorization", "Bearer $bearer")
        if (body != null) {
            cn.requestMethod = "POST"
            cn.doOutput = true
            cn.setRequestProperty("Content-Type", "application/json")
            cn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = cn.responseCode
        // A 401 counts as expiry only when a bearer was sent; otherwise normal error mapping
        // applies.
        if (code == 401 && bearer != null) throw TayyangAccount.AccountError(strings().getString(R.string.account_expired), true)
        // errorStream can be null, and an empty object then stands in for the body.
        val stream = if (code in 200..299) cn.inputStream else cn.errorStream
        val result = stream?.bufferedReader()?.use { JSONObject(it.readText()) } ?: JSONObject()
        fun failure(messageId: Int): Nothing = throw TayyangAccount.AccountError(strings().getString(messageId))
        if (code !in 200..299) {
            // Missing or unknown codes map to service unavailable; not_found on Google auth routes
            // means Google sign-in is unavailable.
            failure(when (result.optJSONObject("error")?.optString("code").orEmpty()) {
                "google_not_configured" -> R.string.account_google_unavailable
                "google_failed" -> R.string.account_google_failed
                "email_not_registered" -> R.string.account_invalid_login
                "invalid_otp" -> R.string.account_otp_invalid
                "otp_expired" -> R.string.account_otp_expired
                "otp_attempts_exceeded" -> R.string.account_otp_expired
                "rate_limited" -> R.string.account_rate_limited
                "otp_cooldown" -> R.string.account_otp_cooldown
                "invalid_credentials" -> R.string.account_invalid_login
                "not_found" -> if (route.startsWith("auth/google/")) R.string.account_google_unavailable else R.string.account_service_unavailable
                else -> R.string.account_service_unavailable
            })
        }
        return result
    } finally { cn.disconnect() }
}
