/*
 * Holds one production record with its recipe, status, version and source JSON.
 */
package com.quameria.businessstarter.food

import org.json.JSONObject

data class FoodProduction(val id:String,val recipeId:String,val name:String,val status:String,val version:Long,val planned:String,val good:String?,val raw:JSONObject)
