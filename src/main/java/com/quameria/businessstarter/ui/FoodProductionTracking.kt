/*
 * Validates the tracking data for a food production quantity and builds the JSON lines sent for
 * it. The quantity is first checked against the product's allowed decimals, and untracked products
 * or zero amounts then give an empty array. The draft JSON supplies lot, expiry and serial codes.
 * Serial-tracked products become one line per serial with quantity 1, and other tracked products
 * become one line with the full amount.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity

import java.math.BigDecimal
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

object FoodProductionTracking {
    fun payload(product: FoodProduct, quantity: String, draft: String): JSONArray {
        val amount = BigDecimal(FoodQuantity.decimal(quantity, true))
        // Example: amount 1.50 strips to 1.5 with scale 1, so a product allowing zero quantity
        // decimals rejects it.
        if (
            amount.stripTrailingZeros().scale() >
            product.quantityDecimals
        )
            throw IllegalArgumentException(
                "Revisa la precisión de la cantidad del producto.",
            )
        // Precision is checked before this early return, so even untracked products reject
        // over-precise amounts.
        if (product.tracking == "NONE" || amount.signum() == 0)
            return JSONArray()
        val values = JSONObject(draft)
        val lot = values.optString("lotCode").trim()
        val expiry = values.optString("expiresOn").trim()
        // Plain SERIAL tracking needs no lot, so its lines carry no lot_code.
        val needsLot = product.tracking in
            setOf("LOT", "LOT_SERIAL", "PERISHABLE")
        if (needsLot && lot.isBlank())
            throw IllegalArgumentException(
                "Indica el lote de las unidades preparadas.",
            )
        if (
            (product.expiryRequired ||
                product.tracking == "PERISHABLE") &&
            expiry.isBlank()
        )
            throw IllegalArgumentException(
                "Indica la fecha de vencimiento.",
            )
        if (
            expiry.isNotBlank() &&
            runCatching { LocalDate.parse(expiry) }.isFailure
        )
            error("Escribe el vencimiento como DD/MM/AAAA.")
        if (product.tracking !in setOf("SERIAL", "LOT_SERIAL")) {
            return JSONArray().put(
                line(needsLot, lot, expiry, amount.toPlainString()),
            )
        }
        val codes = values
            .optString("serialCodes")
            .lines()
            .map(String::trim)
            .filter(String::isNotEmpty)
        // Blank lines are dropped first, so the duplicate and 100-code limits apply to trimmed
        // codes only.
        if (
            codes.isEmpty() ||
            codes.size > 100 ||
            codes.size != codes.toSet().size
        )
            throw IllegalArgumentException(
                "Registra series distintas, una por línea (máximo 100).",
            )
        // compareTo ignores scale, so 3 codes match an amount of 3.00.
        if (BigDecimal(codes.size).compareTo(amount) != 0)
            throw IllegalArgumentException(
                "Cada serie corresponde a una unidad; la cantidad " +
                    "debe coincidir.",
            )
        return JSONArray().apply {
            codes.forEach { code ->
                put(
                    line(needsLot, lot, expiry, "1")
                        .put("serial_code", code),
                )
            }
        }
    }

    private fun line(
        needsLot: Boolean,
        lot: String,
        expiry: String,
        amount: String,
    ): JSONObject =
        JSONObject().put("quantity", amount).apply {
            // The lot is written only for lot-based tracking; a given expiry is sent for every kind.
            if (needsLot) put("lot_code", lot)
            if (expiry.isNotBlank()) put("expires_on", expiry)
        }
}
