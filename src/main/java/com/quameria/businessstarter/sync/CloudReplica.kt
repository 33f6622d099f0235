package com.quameria.businessstarter.sync

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Table names used by the cloud replica, kept in the order written.
 */
val CLOUD_TABLES = listOf(
    "organizations",
    "capabilities",
    "items",
    "customers",
    "suppliers",
    "sales",
    "sale_lines",
    "recipe_components",
    "payments",
    "purchases",
    "purchase_lines",
    "expenses",
    "receivables",
    "payables",
    "cash_sessions",
    "cash_movements",
    "inventory_movements",
    "production_batches",
    "ledger_entries",
    "outbox",
    "team_members",
    "audit_events",
    "inventory_operations",
    "inventory_operation_lines",
    "incoming_stock",
    "inventory_requests",
    "sale_stock_requirements",
)

/**
 * Gives a lowercase hex digest that is always 64 characters long. %02x pads each byte to two
 * digits, keeping leading zeros.
 */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        "%02x".format(it)
    }

/**
 * Throws JSONException if any element is not a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

/**
 * Covers only the top-level keys of this object, not nested ones.
 */
fun JSONObject.keysSet(): Set<String> =
    keys().asSequence().toSet()
