/*
 * Keeps a JSON array of notification records for each actor and workspace pair in private
 * SharedPreferences. order and inventory turn incoming alerts into receive calls. receive either
 * updates the record with the same id and kind or appends a new one. Every write goes through
 * save, which drops expired records, keeps the newest ones and bumps revision so observers can
 * reload. list and unreadCount read back only unresolved records, newest first, and every public
 * function is @Synchronized or only calls one that is.
 */
package com.quameria.businessstarter.notifications

import android.content.Context
import android.content.SharedPreferences
import com.quameria.businessstarter.inventory.InventoryNotice
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Bandeja local de notificaciones, guardada por actor y workspace. */
object NotificationInbox {
    private const val STORAGE = "quameria_event_inbox_552"
    /**
     * Thirty days in milliseconds (2,592,000,000); records older than this are rejected on arrival
     * and pruned on every save.
     */
    private const val TTL_MS = 30L * 24 * 60 * 60 * 1000
    /**
     * Maximum number of records kept per actor and workspace after pruning.
     */
    private const val LIMIT = 160
    /**
     * Counter that save increments, so collectors see a new value whenever a stored array is
     * rewritten.
     */
    val revision = MutableStateFlow(0)

    data class Item(
        val id: String,
        val category: String,
        val kind: String,
        val title: String,
        val detail: String,
        val documentId: String,
        val createdAt: Long,
        val opened: Boolean,
        val resolved: Boolean,
    )

    /**
     * For example, actor "a1" and workspace "w2" are stored under "user:a1|workspace:w2".
     */
    private fun key(actorId: String, workspaceId: String): String = "user:$actorId|workspace:$workspaceId"
    private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)

    private fun read(context: Context, actorId: String, workspaceId: String): MutableList<JSONObject> {
        // Blank identifiers never touch storage and behave as an empty inbox.
        if (actorId.isBlank() || workspaceId.isBlank()) return mutableListOf()
        val raw = prefs(context).getString(key(actorId, workspaceId), "[]").orEmpty()
        // Malformed stored JSON yields an empty list, and array entries that are not objects are
        // skipped.
        return runCatching {
            val array = JSONArray(raw)
            buildList { for (i in 0 until array.length()) array.optJSONObject(i)?.let(::add) }.toMutableList()
        }.getOrDefault(mutableListOf())
    }

    private fun save(context: Context, actorId: String, workspaceId: String, rows: List<JSONObject>) {
        // With now = 3,000,000,000, the cutoff is 408,000,000, and any row created earlier is
        // discarded.
        val cutoff = System.currentTimeMillis() - TTL_MS
        val clean = rows.filter { it.optLong("createdAt") >= cutoff }
            .sortedByDescending { it.optLong("createdAt") }.take(LIMIT)
        // commit writes synchronously before revision changes, so a collector that reloads sees
        // the new data.
        prefs(context).edit().putString(key(actorId, workspaceId), JSONArray(clean).toString()).commit()
        revision.value += 1
    }

    @Synchronized
    fun receive(context: Context, actor: String, workspace: String, id: String, kind: String,
        title: String, message: String, documentId: String = "", createdAt: Long = System.currentTimeMillis(), resolved: Boolean = false) {
        if (actor.isBlank() || workspace.isBlank() || id.isBlank() || message.isBlank()) return
        // Drops events with no timestamp, or ones already past the 30-day window, before reading
        // storage.
        if (createdAt <= 0L || createdAt < System.currentTimeMillis() - TTL_MS) return
        val rows = read(context, actor, workspace)
        // An event already stored under the same id and kind only refreshes its resolved flag and
        // detail; title and opened stay as they were, and nothing is saved if neither field
        // changed.
        rows.find { it.optString("id") == id && it.optString("kind") == kind }?.let {
            val changed = it.optBoolean("resolved") != resolved || it.optString("detail") != message
            it.put("resolved", resolved).put("detail", message)
            if (changed) save(context, actor, workspace, rows)
            return
        }
        // Only INVENTORY_ALERT is filed under "Inventario"; every other kind becomes "Ventas".
        rows += JSONObject().put("id", id).put("kind", kind)
            .put("category", if (kind == "INVENTORY_ALERT") "Inventario" else "Ventas")
            .put("title", title).put("detail", message).put("documentId", documentId)
            .put("createdAt", createdAt).put("opened", false).put("resolved", resolved)
        save(context, actor, workspace, rows)
    }

    @Synchronized
    fun order(context: Context, actor: String, workspace: String, alert: JSONObject) {
        val kind = alert.optString("kind")
        if (kind !in setOf("ORDER_READY", "ORDER_CREATED", "ORDER_DELIVERED_UNPAID")) return
        // A missing or non-positive createdAt drops the alert instead of stamping it with the
        // current time.
        val createdAt = alert.optLong("createdAt").takeIf { it > 0 } ?: return
        val title = when (kind) {
            "ORDER_READY" -> "Pedido listo para entregar"
            "ORDER_CREATED" -> "Nuevo pedido"
            else -> "Pedido pendiente de cobro"
        }
        // The record counts as resolved when the alert status is RESOLVED, CLOSED or COMPLETED.
        receive(context, actor, workspace, alert.optString("id"), kind, title,
            alert.optString("message"), alert.optString("documentId"), createdAt,
            alert.optString("status") in setOf("RESOLVED", "CLOSED", "COMPLETED"))
    }

    @Synchronized
    fun inventory(context: Context, actor: String, workspace: String, notice: InventoryNotice) {
        // No createdAt is passed, so a new inventory notice gets the arrival time as its
        // timestamp.
        receive(context, actor, workspace, notice.id, "INVENTORY_ALERT", notice.title,
            notice.message, notice.itemId, resolved = notice.state in setOf("RESOLVED", "CLOSED", "DISMISSED"))
    }

    @Synchronized
    fun markOpened(context: Context, actor: String, workspace: String, id: String) {
        val rows = read(context, actor, workspace)
        var changed = false
        // Matches on id alone, so records of any kind sharing that id are all marked opened;
        // saving happens only if at least one flag flipped.
        rows.filter { it.optString("id") == id }.forEach { if (!it.optBoolean("opened")) { it.put("opened", true); changed = true } }
        if (changed) save(context, actor, workspace, rows)
    }

    /** Devuelve solo las notificaciones no resueltas, de la más reciente a la más antigua. */
    @Synchronized
    fun list(context: Context, actor: String, workspace: String): List<Item> = read(context, actor, workspace)
        .map { Item(it.optString("id"), it.optString("category"), it.optString("kind"), it.optString("title"),
            it.optString("detail"), it.optString("documentId"), it.optLong("createdAt"), it.optBoolean("opened"), it.optBoolean("resolved")) }
        .filter { it.id.isNotBlank() && !it.resolved }.sortedByDescending { it.createdAt }

    /**
     * Counts unopened records among the unresolved ones that list returns, so resolved items never
     * add to the count.
     */
    fun unreadCount(context: Context, actor: String, workspace: String): Int =
        list(context, actor, workspace).count { !it.opened }
}
