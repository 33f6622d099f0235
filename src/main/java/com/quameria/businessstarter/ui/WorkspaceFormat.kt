package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.rows
import com.quameria.businessstarter.inventory.InventoryDecimal
import com.quameria.businessstarter.shared.PaymentMethod
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Formatting and reading helpers the workspace screens share.

/** Cents as US dollars: 123456 gives "$1,234.56", -300 gives "-$3.00". */
fun money(cents: Long): String = NumberFormat.getCurrencyInstance(Locale.US).format(BigDecimal.valueOf(cents, 2))

/** Micro-units as a plain quantity: 1500000 gives "1.5". */
fun qty(micro: Long): String = InventoryDecimal.quantity(micro)

/** "12.5" or "$1,234.56" gives cents; blank, not a number or more than two decimals gives null. */
fun parseMoneyCents(text: String): Long? =
    runCatching { BigDecimal(text.trim().removePrefix("$").replace(",", "")).movePointRight(2).longValueExact() }.getOrNull()

/** "1.5" gives 1500; blank, not a number or more than three decimals gives null. */
fun parseQuantityMicro(text: String): Long? = runCatching { InventoryDecimal.micro(text.trim()) }.getOrNull()

/** Epoch millis as a local date and time: "05/03/2025 · 14:30". */
fun dateLabel(millis: Long): String =
    DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/** The objects of the array under [key]; a missing key or null object gives an empty list. */
fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key).rows()

@JvmName("rowsOf")
fun rows(json: JSONObject?, key: String): List<JSONObject> = json?.rows(key).orEmpty()

fun objectRows(json: JSONObject?, key: String): List<JSONObject> = rows(json, key)

/** The finance context's capabilities{} (plan) and permissions{} (user) flags; missing means no. */
fun JSONObject.cap(key: String): Boolean = optJSONObject("capabilities")?.optBoolean(key) == true

fun JSONObject.can(key: String): Boolean = optJSONObject("permissions")?.optBoolean(key) == true

/** Cents under [key] as money; a missing or JSON-null key shows "Pendiente". */
fun JSONObject.amount(key: String): String = if (isNull(key)) "Pendiente" else money(optLong(key))

@JvmName("capOf")
fun cap(context: JSONObject?, key: String): Boolean = context?.cap(key) == true

@JvmName("canOf")
fun can(context: JSONObject?, key: String): Boolean = context?.can(key) == true

fun paymentLabel(method: PaymentMethod): String = when (method) {
    PaymentMethod.CASH -> "Efectivo"
    PaymentMethod.CARD -> "Tarjeta"
    PaymentMethod.TRANSFER -> "Transferencia"
    PaymentMethod.CREDIT -> "Crédito"
    PaymentMethod.OTHER -> "Otro"
}

// Shared by the inventory window, the home and the shift sheet (it was private to MobileInventoryWindow.kt).
/**
 * Cents become a two-decimal amount, e.g. 12345 becomes "$123.45". A missing or JSON-null key
 * shows "Pendiente" instead of zero.
 */
@JvmName("amountOf")
fun amount(data: JSONObject, key: String): String =
    if (data.isNull(key)) "Pendiente" else "$${BigDecimal.valueOf(data.optLong(key), 2).toPlainString()}"

/** A typed amount ("12.50") as cents; blank, invalid, negative or zero (unless [allowZero]) gives null. */
fun financeAmount(text: String, allowZero: Boolean = false): Long? =
    parseMoneyCents(text)?.takeIf { it > 0L || (allowZero && it == 0L) }

/** Cents as the plain decimal a money field holds: 1250 gives "12.50". */
fun financeDecimal(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString()

/** The objects of a JSON array; a missing (null) array gives an empty list. */
fun JSONArray?.objects(): List<JSONObject> = rows()

@JvmName("objectsOf")
fun objects(array: JSONArray?): List<JSONObject> = array.objects()
