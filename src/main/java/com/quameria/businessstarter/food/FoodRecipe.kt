/*
 * Holds one recipe: its product item, status, version, yield, components and source JSON.
 */
package com.quameria.businessstarter.food

import org.json.JSONObject

data class FoodRecipe(val id:String,val name:String,val productItemId:String,val status:String,val version:Long,val yieldQuantity:String,val components:List<FoodComponent>,val raw:JSONObject)
