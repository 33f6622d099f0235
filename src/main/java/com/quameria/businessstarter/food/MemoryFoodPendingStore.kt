/*
 * Keeps, in memory, one pending request string per identity and a per-identity map from operation
 * id to result id.
 */
package com.quameria.businessstarter.food

class MemoryFoodPendingStore : FoodPendingStore {
    private val values = mutableMapOf<String,String>()
    private val receipts = mutableMapOf<String,MutableMap<String,String>>()
    override fun read(identity:String) = values[identity]
    override fun save(identity:String, request:String) { values[identity] = request }
    override fun clear(identity:String) { values.remove(identity) }
    /**
     * Records the result under its operation id, overwriting a repeat, then drops the pending
     * request.
     */
    override fun confirmSale(identity:String, operationId:String, resultId:String) {
        receipts.getOrPut(identity) { mutableMapOf() }[operationId] = resultId
        values.remove(identity)
    }
    /**
     * Returns a copy, so callers cannot change stored receipts; an unknown identity gives an empty
     * map.
     */
    override fun confirmedSales(identity:String) = receipts[identity]?.toMap() ?: emptyMap()
}
