/*
 * Keeps pending food-sale requests and their confirmed results in private SharedPreferences for
 * each identity. A pending request sits under the bare identity key; confirmSale stores the result
 * under identity|confirmed|operationId and removes the pending request in the same commit.
 */
package com.quameria.businessstarter.food

import android.content.Context

class AndroidFoodPendingStore(context: Context) : FoodPendingStore {
    private val prefs = context.getSharedPreferences("food_pending_v1", Context.MODE_PRIVATE)

    override fun confirmedSales(identity: String): Map<String, String> {
        val prefix = "$identity|confirmed|"
        return prefs.all
            .filterKeys { key -> key.startsWith(prefix) }
            .mapNotNull { (key, value) -> (value as? String)?.let { key.removePrefix(prefix) to it } }
            .toMap()
    }

    override fun confirmSale(identity: String, operationId: String, resultId: String) {
        // commit() is synchronous and applies both edits together; a false return raises an error.
        val stored = prefs.edit()
            .putString("$identity|confirmed|$operationId", resultId)
            .remove(identity)
            .commit()
        if (!stored) error("La venta se confirmó; falta conservar el acuse en este dispositivo.")
    }

    override fun read(identity: String): String? = prefs.getString(identity, null)

    override fun save(identity: String, request: String) {
        val stored = prefs.edit().putString(identity, request).commit()
        if (!stored) error("No pudimos conservar la solicitud. No se envió la operación.")
    }

    override fun clear(identity: String) {
        val removed = prefs.edit().remove(identity).commit()
        if (!removed) error("La confirmación se guardará al volver a consultar.")
    }
}
