package com.mivirel.boost

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The account client: email-code and Google sign-in against the account service, the session kept
 * in the app's preferences, and the plan that the service reports. One instance per process.
 */
class TayyangAccount private constructor(private val context: Context) {
    /** A signed-in session. Times are epoch milliseconds; premiumUntil is null without a plan. */
    data class Access(
        val email: String,
        val token: String,
        val expiresAt: Long,
        val premiumUntil: Long?,
    ) {
        fun valid(): Boolean = System.currentTimeMillis() < expiresAt

        fun premium(): Boolean = premiumUntil?.let { System.currentTimeMillis() < it } == true

        /** Time until the session ends or, while premium lasts, until the plan lapses. */
        fun nextExpiryDelay(): Long =
            (if (premium()) minOf(expiresAt, premiumUntil!!) else expiresAt) - System.currentTimeMillis()

        fun withoutPremium(): Access = copy(premiumUntil = null)
    }

    /** An account failure whose message is ready to show; expired marks a session the service ended. */
    class AccountError(message: String, val expired: Boolean = false) : Exception(message)

    /** A pending Google sign-in: the browser opens authUrl, which comes back with state. */
    class GoogleLogin(val state: String, val verifier: String, val expiresAt: Long, val authUrl: Uri)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)
    private val savedSession = MutableStateFlow(preferences.contains(TokenKey))
    private val restoringState = MutableStateFlow(savedSession.value)
    private val refreshingState = MutableStateFlow(false)

    val session = MutableStateFlow<Access?>(null)
    val access: StateFlow<Access?> = session.asStateFlow()
    val restoring: StateFlow<Boolean> = restoringState.asStateFlow()
    val refreshing: StateFlow<Boolean> = refreshingState.asStateFlow()
    val hasSavedSession: StateFlow<Boolean> = savedSession.asStateFlow()

    init {
        scope.launch { session.collectLatest { expireAccess(it) } }
        scope.launch { session.accessPresence().distinctUntilChanged().collectLatest { refreshLoop(it) } }
        scope.launch {
            if (restoringState.value) restoreSession()
            restoringState.value = false
        }
    }

    fun signedIn(): Boolean = session.value?.valid() == true

    fun hasPremium(): Boolean = session.value?.let { it.valid() && it.premium() } == true

    fun strings(): Context = Appearance.localized(context)

    suspend fun readToken(): String? = withContext(Dispatchers.IO) { preferences.getString(TokenKey, null) }

    /** Sends the credentials; returns the address that the code went to. */
    suspend fun requestEmailCode(email: String, password: String): String =
        call("auth/email/start", null, JSONObject().put("email", email.trim()).put("password", password))
            .getString("email")

    suspend fun confirmEmailCode(pending: String, code: String) {
        open(call("auth/email/verify", null, JSONObject().put("email", pending).put("code", code)))
    }

    suspend fun resendEmailCode(pending: String): String =
        call("auth/email/resend", null, JSONObject().put("email", pending)).getString("email")

    fun createSupabaseGoogleLogin(): GoogleLogin {
        val state = googleSecret()
        val verifier = googleSecret()
        val challenge = encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val authUrl = Uri.parse(ServiceUrl).buildUpon()
            .appendQueryParameter("route", "auth/google/start")
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("redirect_to", GoogleReturn)
            .build()
        return GoogleLogin(state, verifier, System.currentTimeMillis() + 300_000, authUrl)
    }

    /** The code of a Google return link; a link that carries an error or no code fails. */
    fun googleCode(uri: Uri): String = uri.getQueryParameter("code")
        ?.takeIf { uri.getQueryParameter("error") == null && it.isNotEmpty() }
        ?: throw AccountError(strings().getString(R.string.account_google_failed))

    suspend fun finishGoogle(code: String, verifier: String) {
        open(call("auth/google/exchange", null, JSONObject().put("code", code).put("code_verifier", verifier)))
    }

    /** Reads the account's status again; a session that the service ended is dropped. */
    suspend fun refresh() {
        val current = session.value ?: return
        refreshingState.value = true
        try {
            status(current.token)?.let { session.compareAndSet(current, it) }
        } finally {
            refreshingState.value = false
        }
    }

    /** Opens the saved session again; false when there is none or the service does not take it. */
    suspend fun restoreSession(): Boolean {
        val token = readTokenOrNull() ?: return false
        refreshingState.value = true
        try {
            session.value = status(token) ?: return false
            return true
        } finally {
            refreshingState.value = false
        }
    }

    /** Tells the service, best effort, then forgets the session. */
    suspend fun signOut() {
        readTokenOrNull()?.let { token ->
            try {
                call("auth/signout", token, JSONObject())
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
        }
        forget()
    }

    // The status of a token as a new access, or null when it could not be read; an ended session
    // is forgotten.
    private suspend fun status(token: String): Access? = try {
        accessOf(call("account/status", token, null), token)
    } catch (error: AccountError) {
        if (error.expired) forget()
        null
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        null
    }

    private suspend fun call(route: String, bearer: String?, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) { request(route, bearer, body) }

    private fun open(json: JSONObject) {
        val token = json.getString("token")
        preferences.edit().putString(TokenKey, token).apply()
        savedSession.value = true
        session.value = accessOf(json, token)
    }

    private fun accessOf(json: JSONObject, token: String) = Access(
        json.getString("email"),
        token,
        json.getLong("expiresAt"),
        if (json.isNull("premiumUntil")) null else json.getLong("premiumUntil"),
    )

    private fun forget() {
        preferences.edit().remove(TokenKey).apply()
        savedSession.value = false
        session.value = null
    }

    companion object {
        private const val TokenKey = "token"
        private const val ServiceUrl = "https://service.example/dmaps/api.php"
        private const val GoogleReturn = "com.mivirel.boost://google"

        @Volatile
        private var instance: TayyangAccount? = null

        fun get(context: Context): TayyangAccount = instance ?: synchronized(this) {
            instance ?: TayyangAccount(context.applicationContext).also { instance = it }
        }

        /** The app's return link from the browser, as the VIEW filter of MainActivity takes it. */
        fun isGoogleReturn(uri: Uri): Boolean = uri.toString().startsWith("$GoogleReturn?")

        /** 32 random bytes, URL-safe: a state or a PKCE verifier. */
        fun googleSecret(): String = encode(ByteArray(32).also(SecureRandom()::nextBytes))

        private fun encode(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}

/**
 * Emits true while an access is present and false for null.
 */
private fun Flow<TayyangAccount.Access?>.accessPresence(): Flow<Boolean> = map { it != null }

// Waits until the access becomes invalid or its premium lapses, then replaces it in the session.
private suspend fun TayyangAccount.expireAccess(session: TayyangAccount.Access?) {
    session?.let {
        // Accesses with no premiumUntil wait only on validity; the 1 ms floor prevents a busy
        // spin.
        while (it.valid() && (it.premiumUntil == null || it.premium())) {
            delay(it.nextExpiryDelay().coerceAtLeast(1L))
        }
        // The swap is skipped if the session changed meanwhile; valid accesses drop premium only.
        this.session.compareAndSet(it, if (it.valid()) it.withoutPremium() else null)
    }
}

/**
 * Any exception from readToken, even cancellation, yields null rather than propagating.
 */
private suspend fun TayyangAccount.readTokenOrNull(): String? = runCatching { readToken() }.getOrNull()

private suspend fun TayyangAccount.refreshLoop(enabled: Boolean) {
    if (!enabled) return
    // The first refresh runs a minute after start, then every minute until cancelled.
    delay(60_000)
    while (true) { refresh(); delay(60_000) }
}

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
