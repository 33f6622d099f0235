/*
 * Keeps a bounded log of diagnostic events in app-private shared preferences, stored as one JSON
 * array string under "events". record drops any type not on the allow-list. It then reduces area
 * and code to uppercase labels, clamps the numbers and replaces actor and workspace with short
 * hashes. Finally it prunes events older than seven days and keeps only the newest LIMIT entries.
 * record, pendingForFutureCollector and clear are synchronized on the object, so they do not
 * interleave.
 */
package com.quameria.businessstarter.diagnostics

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Store-safe device-local diagnostics. No secrets, raw payloads, names, or free text are retained. */
object ClientDiagnostics {
    private const val KEY = "quameria_diagnostics_v56"
    private const val LIMIT = 180
    private val allowedTypes = setOf("HTTP_FAILURE", "READ_TIMEOUT", "SYNC_ERROR", "OPERATION_PENDING", "OPERATION_RECOVERED", "APP_CRASH")

    const val SCHEMA = 1

    /**
     * Trims and uppercases the value, then keeps it only if it matches the pattern. For example, "
     * sync err " becomes "SYNC ERR", which has a space and so becomes "UNCLASSIFIED". The default
     * empty code also fails the two-character minimum and becomes "UNCLASSIFIED".
     */
    private fun safe(value: String) = value.trim().uppercase(Locale.ROOT).let { if (it.matches(Regex("[A-Z][A-Z0-9_]{1,35}"))) it else "UNCLASSIFIED" }
    /**
     * Keeps the first 8 bytes of the SHA-256 digest, giving 16 hex characters. A blank input stays
     * empty.
     */
    private fun opaque(value: String) = if (value.isBlank()) "" else MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    @Synchronized
    fun record(context: Context, type: String, area: String = "GENERAL", code: String = "", http: Int = 0, ms: Long = 0, actor: String = "", workspace: String = "") {
        // The match is case-sensitive, and any other type is dropped without error.
        if (type !in allowedTypes) return
        val prefs = context.applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val event = JSONObject()
            .put("schema", SCHEMA)
            .put("id", UUID.randomUUID().toString())
            .put("at", now)
            .put("type", type)
            .put("area", safe(area))
            .put("code", safe(code))
            .put("http", http.coerceIn(0, 599))
            .put("duration_ms", ms.coerceIn(0, 120_000))
            .put("actor", opaque(actor))
            .put("workspace", opaque(workspace))
        // If the stored value cannot be parsed, it is treated as empty, so the log starts over.
        val current = runCatching { JSONArray(prefs.getString("events", "[]")) }.getOrDefault(JSONArray())
        val retained = JSONArray()
        // Keep only events from the last seven days.
        for (i in 0 until current.length()) current.optJSONObject(i)?.takeIf { it.optLong("at") >= now - 7L * 24 * 60 * 60 * 1000 }?.let(retained::put)
        retained.put(event)
        val bounded = JSONArray()
        // The loop starts at length minus LIMIT. With 181 entries it starts at 1, dropping the
        // oldest, and the event just appended is always kept.
        for (i in (retained.length() - LIMIT).coerceAtLeast(0) until retained.length()) bounded.put(retained.getJSONObject(i))
        prefs.edit().putString("events", bounded.toString()).commit()
    }

    /**
     * Maps a request path prefix to an area label, and any other path maps to "GENERAL".
     */
    fun area(path: String) = when {
        path.startsWith("/v1/vender/") -> "VENDER"
        path.startsWith("/v1/food/") -> "FOOD"
        path.startsWith("/v1/mobile-inventory/") -> "INVENTORY"
        path.startsWith("/v1/operations/") -> "SYNC"
        path.startsWith("/v1/auth/") -> "AUTH"
        else -> "GENERAL"
    }

    /** Returns the stored events, or an empty array if they cannot be read. */
    @Synchronized
    fun pendingForFutureCollector(context: Context): JSONArray =
        runCatching { JSONArray(context.applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString("events", "[]")) }.getOrDefault(JSONArray())

    @Synchronized
    fun clear(context: Context) = context.applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().remove("events").apply()
}
