/*
 * Stand-in for the servers that the app reaches and that can't be had here: the account service
 * (service.example), the release feed (vendor.example) and the network-test host (boost.example).
 * One HTTPS server on port 443 of this machine answers for all three names, which the JVM's hosts
 * file (-Djdk.net.hosts.file=stubs/hosts) points here; its certificate is made at start by keytool
 * and trusted by this JVM alone. Accounts, codes and sessions live in memory; every account is
 * unpaid unless the code that runs the server sets otherwise.
 */
package com.mivirel.boost.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

object StandInServer {
    class Account(val password: String, @Volatile var premiumUntil: Long? = null)
    class Code(val value: String, val sentAt: Long, var tries: Int = 0)
    class Session(val email: String, @Volatile var expiresAt: Long)

    const val CodeLifetimeMs = 10 * 60_000L
    const val ResendCooldownMs = 30_000L
    const val SessionLifetimeMs = 60 * 60_000L
    const val MaxTries = 5
    const val GoogleEmail = "google.player@service.example"

    val accounts = ConcurrentHashMap(mapOf("player@service.example" to Account("boost-1234")))
    val codes = ConcurrentHashMap<String, Code>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val googleCodes = ConcurrentHashMap<String, String>()

    /** What vendor.example/downloads/android-release.php answers, when set; else the release file. */
    @Volatile var release: String? = null
    private val releaseFile = File("stubs/android-release.json")
    /** Bytes that boost.example/logo.png sends at most; a run may cut it short. */
    @Volatile var sampleLimit = Int.MAX_VALUE
    private val sample = ByteArray(512 * 1024).also(SecureRandom()::nextBytes)

    private val random = SecureRandom()
    private var server: HttpsServer? = null

    /** Starts the server once for this JVM and makes the JVM trust its certificate. */
    @Synchronized
    fun start() {
        if (server != null) return
        val store = File(System.getProperty("java.io.tmpdir"), "stand-in-${ProcessHandle.current().pid()}.p12")
        store.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:vendor.example,dns:boost.example",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "stand-in",
        ).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stand-in".toCharArray()) } }
        store.delete()
        val context = SSLContext.getInstance("TLS")
        context.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "stand-in".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/dmaps/api.php") { handle(it) { api(it) } }
            createContext("/downloads/android-release.php") { handle(it) { Reply(200, release ?: releaseFile.readText()) } }
            createContext("/logo.png") { handle(it) { logo(it) } }
            start()
        }
    }

    private class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    private fun handle(exchange: HttpExchange, answer: (HttpExchange) -> Reply?) {
        try {
            val reply = answer(exchange) ?: return
            val bytes = reply.body.toByteArray()
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            if (reply.status in 200..299 || reply.status >= 400) exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun error(status: Int, code: String) = Reply(status, JSONObject().put("error", JSONObject().put("code", code)).toString())

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun api(exchange: HttpExchange): Reply {
        val query = query(exchange)
        val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" }) else JSONObject()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val now = System.currentTimeMillis()
        return when (query["route"]) {
            "health" -> Reply(200, JSONObject().put("ok", true).toString())
            "auth/email/start" -> {
                val email = body.optString("email").lowercase()
                val account = accounts[email] ?: return error(404, "email_not_registered")
                if (account.password != body.optString("password")) return error(401, "invalid_credentials")
                codes[email]?.takeIf { now - it.sentAt < ResendCooldownMs }?.let { return Reply(200, JSONObject().put("email", email).toString()) }
                send(email, now)
            }
            "auth/email/resend" -> {
                val email = body.optString("email").lowercase()
                val code = codes[email] ?: return error(400, "otp_expired")
                if (now - code.sentAt < ResendCooldownMs) return error(429, "otp_cooldown")
                send(email, now)
            }
            "auth/email/verify" -> {
                val email = body.optString("email").lowercase()
                val code = codes[email] ?: return error(400, "otp_expired")
                when {
                    now - code.sentAt > CodeLifetimeMs -> error(400, "otp_expired")
                    code.tries >= MaxTries -> error(429, "otp_attempts_exceeded")
                    code.value != body.optString("code") -> { code.tries++; error(400, "invalid_otp") }
                    else -> { codes.remove(email); session(email, now) }
                }
            }
            "auth/google/start" -> {
                val code = token()
                googleCodes[code] = query["code_challenge"].orEmpty()
                // Unlike a real Google sign-in, no sign-in page comes in between: the reply
                // redirects straight back to redirect_to with a fresh code and the echoed state,
                // and a matching exchange then opens a session for GoogleEmail alone.
                val back = query["redirect_to"].orEmpty() + "?code=" + code + "&state=" + URLEncoder.encode(query["state"].orEmpty(), "UTF-8")
                Reply(302, "", mapOf("Location" to back))
            }
            "auth/google/exchange" -> {
                val challenge = googleCodes.remove(body.optString("code")) ?: return error(400, "google_failed")
                val verifier = body.optString("code_verifier")
                val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (digest != challenge) return error(400, "google_failed")
                accounts.putIfAbsent(GoogleEmail, Account(token()))
                session(GoogleEmail, now)
            }
            "account/status" -> {
                val session = bearer?.let(sessions::get)?.takeIf { it.expiresAt > now } ?: return error(401, "unauthorized")
                Reply(200, describe(bearer, session).toString())
            }
            "auth/signout" -> {
                bearer?.let(sessions::remove)
                Reply(200, "{}")
            }
            else -> error(404, "not_found")
        }
    }

    private fun send(email: String, now: Long): Reply {
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[email] = Code(code, now)
        println("[stand-in] sign-in code for $email: $code")
        return Reply(200, JSONObject().put("email", email).toString())
    }

    private fun session(email: String, now: Long): Reply {
        val token = token()
        val session = Session(email, now + SessionLifetimeMs)
        sessions[token] = session
        return Reply(200, describe(token, session).toString())
    }

    private fun describe(token: String, session: Session) = JSONObject()
        .put("token", token)
        .put("email", session.email)
        .put("expiresAt", session.expiresAt)
        .put("premiumUntil", accounts[session.email]?.premiumUntil ?: JSONObject.NULL)

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    // An image sample for the download test, honouring "Range: bytes=a-b".
    private fun logo(exchange: HttpExchange): Reply? {
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        val from = range?.getOrNull(0)?.toIntOrNull() ?: 0
        val to = (range?.getOrNull(1)?.toIntOrNull() ?: (sample.size - 1)).coerceAtMost(sample.size - 1)
        val length = to - from + 1
        exchange.responseHeaders.add("Content-Type", "image/png")
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${sample.size}")
        exchange.sendResponseHeaders(if (range != null) 206 else 200, length.toLong())
        exchange.responseBody.use { it.write(sample, from, minOf(length, sampleLimit)) }
        return null
    }
}
