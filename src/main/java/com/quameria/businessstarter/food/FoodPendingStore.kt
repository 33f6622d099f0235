/*
 * Contract for storing, under an identity string, one pending request text and confirmed sales as
 * operation and result id pairs.
 */
package com.quameria.businessstarter.food

interface FoodPendingStore {
    fun read(identity: String): String?
    fun save(identity: String, request: String)
    fun clear(identity: String)
    fun confirmSale(identity: String, operationId: String, resultId: String)
    fun confirmedSales(identity: String): Map<String, String>
}
