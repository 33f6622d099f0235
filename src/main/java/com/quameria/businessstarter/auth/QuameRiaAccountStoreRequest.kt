/*
 * Sends one HTTPS JSON call to a "/v1/" path and returns the parsed response body, adding the
 * current session token when auth is set. The token is read once before the call and compared
 * again after the response, so a session that changed mid-flight cancels the result instead of
 * being applied to it. Non-2xx responses become CloudApiException and may clear the session or the
 * stored authentication time. IO and API failures are sent to ClientDiagnostics before being
 * rethrown.
 */
package com.quameria.businessstarter.auth

import com.quameria.businessstarter.diagnostics.ClientDiagnostics
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal suspend fun QuameRiaAccountStore.request(
    path: String,
    auth: Boolean,
    method: String = "GET",
    idempotencyKey: String? = null,
    body: JSONObject? = null,
): JSONObject {
    require(path.startsWith("/v1/"))
    // An authenticated call with no session fails here with status 401, before any connection is
    // opened.
    val requestToken = if (auth) session() ?: throw CloudApiException(401, "session_invalid", "Vuelve a iniciar sesión.") else null
    val connection = URL("$base$path").openConnection() as HttpsURLConnection
    val requestStartedAtMillis = System.currentTimeMillis()
    try {
        // HttpURLConnection refuses PATCH: it goes as POST with the method named in X-HTTP-Method-Override.
        connection.requestMethod = if (method == "PATCH") "POST" else method
        if (method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        connection.connectTimeout = 8_000
        connection.readTimeout = accountReadTimeoutMillis(method, path)
        // A 3xx response is not followed, so it falls into the error branch below.
        connection.instanceFollowRedirects = false
        idempotencyKey?.let {
            // A key must be 16 to 100 characters from A-Z, a-z, 0-9, underscore and hyphen; any
            // other key throws before the request is sent.
            require(Regex("[A-Za-z0-9_-]{16,100}").matches(it))
            connection.setRequestProperty("Idempotency-Key", it)
        }
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-BS-Version", "2.0.0-preview.57.0")
        if (auth) connection.setRequestProperty("Authorization", "Bearer $requestToken")
        if (path.startsWith("/v1/mobile/customers")) {
            // The header carries an empty value when no account is loaded.
            connection.setRequestProperty("X-Workspace-Id", current()?.workspace?.id.orEmpty())
        }
        // A body passed with GET is silently dropped.
        if (body != null && method != "GET") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // errorStream can be null, so the read is skipped and an empty string results.
        val input = if (status in 200..299) connection.inputStream else connection.errorStream
        val output = ByteArrayOutputStream()
        input?.use { source ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                // Reading stops once the body would pass 67,108,864 bytes; this error is not an
                // IOException, so diagnostics do not record it.
                if (output.size() + read > 64 * 1024 * 1024) {
                    throw IllegalStateException("El pulso supera el tamaño admitido; la copia anterior se conserva.")
                }
                output.write(buffer, 0, read)
            }
        }
        val raw = output.toString(Charsets.UTF_8.name())
        // An unparseable body becomes an empty object, so the error code falls back to
        // "http_error".
        val json = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        // This check comes before status handling, so a reply that arrives after logout or
        // re-login neither clears nor stamps the newer session.
        if (auth && session() != requestToken) {
            throw CancellationException("La sesión cambió durante la solicitud.")
        }
        if (status !in 200..299) {
            val code = json.optString("error", "http_error")
            if (auth && sessionInvalidatedBy(status, code)) {
                clearSession(requestToken)
            }
            if (auth && code == "access_denied") {
                prefs.edit().remove("last_authenticated_at").apply()
            }
            val displayMessage = json.optString("message")
                .ifBlank { "No se pudo completar la solicitud (HTTP $status)." }
            throw CloudApiException(status, code, accessFailureMessage(code, displayMessage))
        }
        if (auth) {
            synchronized(sessionLock) {
                // The check is repeated under sessionLock, so the timestamp is written only while
                // the same token is still active.
                if (session() == requestToken) {
                    prefs.edit().putLong("last_authenticated_at", System.currentTimeMillis()).apply()
                }
            }
        }
        return json
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown without a diagnostics entry.
        throw cancelled
    } catch (error: Throwable) {
        if (error is IOException || error is CloudApiException) {
            // runCatching keeps a diagnostics failure from replacing the original error.
            runCatching {
                ClientDiagnostics.record(
                    context,
                    if (error is IOException) "READ_TIMEOUT" else "HTTP_FAILURE",
                    ClientDiagnostics.area(path),
                    (error as? CloudApiException)?.code ?: error::class.java.simpleName,
                    (error as? CloudApiException)?.status ?: 0,
                    System.currentTimeMillis() - requestStartedAtMillis,
                    current()?.id.orEmpty(),
                    current()?.workspace?.id.orEmpty(),
                )
            }
        }
        throw error
    } finally {
        connection.disconnect()
    }
}
