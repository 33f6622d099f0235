/*
 * Abstracts one suspending request by method and path, with optional JSON body, returning JSON.
 */
package com.quameria.businessstarter.food

import org.json.JSONObject

interface FoodTransport { suspend fun request(method:String,path:String,body:JSONObject?=null):JSONObject }
