/*
 * Immutable snapshot of food context, inventory data, progress flags, messages, a pending request
 * and confirmed sale results; fields default to null, false or empty.
 */
package com.quameria.businessstarter.food

import org.json.JSONObject

data class FoodState(
    val context:FoodContext?=null,val inventoryContext:JSONObject?=null,val inventoryError:String?=null,val loading:Boolean=false,val submitting:Boolean=false,
    val error:String?=null,val pending:JSONObject?=null,val notice:String?=null,val confirmedRequest:JSONObject?=null,
    val confirmedResultId:String?=null,val confirmedSales:Map<String,String> = emptyMap()
)
